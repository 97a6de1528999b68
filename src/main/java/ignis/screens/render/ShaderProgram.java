/*
 * Compiles and links a vertex and fragment shader pair read from the classpath, then sets its
 * uniforms by name. The constructor does all the GL work, so it must run while a GL context is
 * current. use must come before the setters, because glUniform calls apply to the program
 * currently in use. Uniform locations are looked up once per name and then cached.
 */
package ignis.screens.render;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;

/**
 * Programa GLSL (vértice + fragmento) cargado de assets/votivescreens/shaders/; uniforms por
 * nombre, con las ubicaciones en caché.
 */
public final class ShaderProgram {
    private final int id;
    private final Map<String, Integer> locations = new HashMap<>();
    /**
     * One buffer reused by every setMatrix4 call.
     */
    private final FloatBuffer matrixBuf = BufferUtils.createFloatBuffer(16);

    public ShaderProgram(String name) {
        int vs = compile(GL20.GL_VERTEX_SHADER, name + ".vsh");
        int fs = compile(GL20.GL_FRAGMENT_SHADER, name + ".fsh");
        id = GL20.glCreateProgram();
        GL20.glAttachShader(id, vs);
        GL20.glAttachShader(id, fs);
        // Attribute 0 is bound before linking, matching the attribute index that ScreenMeshes
        // fills.
        GL20.glBindAttribLocation(id, 0, "a_pos");
        GL20.glLinkProgram(id);
        // Once linked, the shaders can be deleted; the program keeps its compiled code.
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException("shader " + name + " link failed: " + GL20.glGetProgramInfoLog(id));
        }
    }

    private static int compile(int type, String file) {
        String src;
        // A missing resource gives a null stream, which is reported as not found.
        try (InputStream in = ShaderProgram.class.getResourceAsStream("/assets/votivescreens/shaders/" + file)) {
            if (in == null) throw new IllegalStateException("shader not found: " + file);
            src = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("shader read failed: " + file, e);
        }
        int sh = GL20.glCreateShader(type);
        GL20.glShaderSource(sh, src);
        GL20.glCompileShader(sh);
        if (GL20.glGetShaderi(sh, GL20.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException("shader " + file + " compile failed: " + GL20.glGetShaderInfoLog(sh));
        }
        return sh;
    }

    public void use() { GL20.glUseProgram(id); }

    /**
     * A name the program lacks caches -1, and GL ignores uniform calls with location -1.
     */
    private int loc(String name) { return locations.computeIfAbsent(name, n -> GL20.glGetUniformLocation(id, n)); }

    /**
     * JOML writes the matrix column-major, so no transpose is requested.
     */
    public void setMatrix4(String name, Matrix4f m) { GL20.glUniformMatrix4fv(loc(name), false, m.get(matrixBuf)); }
    public void setInt(String name, int v) { GL20.glUniform1i(loc(name), v); }
    public void setFloat(String name, float v) { GL20.glUniform1f(loc(name), v); }
    public void setVec2(String name, float x, float y) { GL20.glUniform2f(loc(name), x, y); }
    public void setVec3(String name, float x, float y, float z) { GL20.glUniform3f(loc(name), x, y, z); }
    public void setVec4(String name, float x, float y, float z, float w) { GL20.glUniform4f(loc(name), x, y, z, w); }
}
