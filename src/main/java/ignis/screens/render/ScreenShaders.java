package ignis.screens.render;

/**
 * Programas del mod. El de deck dibuja paneles, texturas (también el cuadro de vídeo), barras e
 * iconos.
 */
public final class ScreenShaders {
    /**
     * Compiled when constructed, which needs a current GL context.
     */
    public final ShaderProgram deck = new ShaderProgram("deck");
}
