package ignis.screens.render;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Malla compartida: un quad unitario (0..1 en x e y), seis vértices para GL_TRIANGLES. */
public final class ScreenMeshes {
    private static final ScreenMeshes INSTANCE = new ScreenMeshes();
    /** Made on first use, on the render thread. */
    private int vao = 0;

    public static ScreenMeshes get() { return INSTANCE; }

    public int sharedQuadVao() {
        // The VAO is built once and reused. Zero means not built yet, because glGenVertexArrays
        // never hands out 0.
        if (vao != 0) return vao;
        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        int vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // Two triangles as x,y pairs: (0,0)(1,0)(1,1) and (0,0)(1,1)(0,1).
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, new float[] {0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1}, GL15.GL_STATIC_DRAW);
        GL20.glEnableVertexAttribArray(0);
        // Attribute 0 is bound to a_pos in ShaderProgram. Each vertex is two floats, so the stride
        // is 2 × 4 = 8 bytes.
        GL20.glVertexAttribPointer(0, 2, GL11.GL_FLOAT, false, 8, 0L);
        return vao;
    }
}
