// Stand-in for Minecraft's NativeImageBackedTexture (net.minecraft.class_1043): uploads the image
// as a real GL texture (rows top first, as Minecraft's are).
package net.minecraft;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class class_1043 implements AutoCloseable {
    private int glId;

    public class_1043(class_1011 img) {
        int w = img.image.getWidth(), h = img.image.getHeight();
        ByteBuffer px = BufferUtils.createByteBuffer(w * h * 4);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = img.image.getRGB(x, y);
                px.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            }
        }
        px.flip();
        glId = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
    }

    public int method_4624() { return glId; }

    @Override public void close() {
        if (glId > 0) GL11.glDeleteTextures(glId);
        glId = -1;
    }
}
