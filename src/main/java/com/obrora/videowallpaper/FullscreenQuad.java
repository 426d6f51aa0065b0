/*
 * Draws a textured rectangle as a four-vertex triangle strip using the fixed-function GL10
 * pipeline. The constructor puts the default corners (the whole -1..1 clip square) and texture
 * coordinates into direct float buffers. It also creates one texture with nearest-neighbour
 * filtering and leaves it bound. setCoords and setTextureCoords rewrite the arrays and replace the
 * matching buffer, so the change shows on the next render call, which binds no texture itself.
 */
package com.obrora.videowallpaper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class FullscreenQuad {

    /**
     * It is a one-element array because glGenTextures writes the new texture name into an array
     * slot.
     */
    protected int[] _textureHandle = new int[1];

    // Triangle strip: bottom left, bottom right, top left, top right
    private float[] _vertices = { -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 0.0f
    };

    // Texture coordinates for the vertices above, with V flipped
    private float[] _textureCoords = { 0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };

    private FloatBuffer _vertexBuffer;
    private FloatBuffer _textureBuffer;

    public FullscreenQuad(GL10 gl) {
        // a float is 4 bytes, therefore we multiply the number of
        // vertices with 4.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(_vertices.length * 4);
        // GL reads the raw bytes of the direct buffer, so they must be in the platform's native
        // byte order.
        byteBuf.order(ByteOrder.nativeOrder());
        _vertexBuffer = byteBuf.asFloatBuffer();
        // put leaves the position after the last float, so it is rewound to 0 before GL reads the
        // buffer.
        _vertexBuffer.put(_vertices);
        ((Buffer) _vertexBuffer).position(0);

        byteBuf = ByteBuffer.allocateDirect(_textureCoords.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        _textureBuffer = byteBuf.asFloatBuffer();
        _textureBuffer.put(_textureCoords);
        ((Buffer) _textureBuffer).position(0);

        // Generate a texture
        gl.glGenTextures(1, _textureHandle, 0);
        // Binding first makes the two filter settings below apply to this new texture.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, _textureHandle[0]);

        // Use nearest-neighbour filtering
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
    }

    /**
     * Each call allocates a new buffer. Bottom vertices get texMaxY and top ones get texMinY,
     * which keeps V flipped; for example, (0, 0, 0.5, 1) shows the left half of the image.
     */
    public void setTextureCoords(float texMinX, float texMinY, float texMaxX, float texMaxY) {
        _textureCoords[0] = texMinX;
        _textureCoords[1] = texMaxY;
        _textureCoords[2] = texMaxX;
        _textureCoords[3] = texMaxY;
        _textureCoords[4] = texMinX;
        _textureCoords[5] = texMinY;
        _textureCoords[6] = texMaxX;
        _textureCoords[7] = texMinY;

        ByteBuffer byteBuf = ByteBuffer.allocateDirect(_textureCoords.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        _textureBuffer = byteBuf.asFloatBuffer();
        _textureBuffer.put(_textureCoords);
        ((Buffer) _textureBuffer).position(0);
    }

    /**
     * Only x and y are rewritten and z stays 0; for example, (-1, -1, 0, 1) makes the quad cover
     * the left half of clip space.
     */
    public void setCoords(float minX, float minY, float maxX, float maxY) {
        _vertices[0] = minX;
        _vertices[1] = minY;
        _vertices[3] = maxX;
        _vertices[4] = minY;
        _vertices[6] = minX;
        _vertices[7] = maxY;
        _vertices[9] = maxX;
        _vertices[10] = maxY;

        ByteBuffer byteBuf = ByteBuffer.allocateDirect(_vertices.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        _vertexBuffer = byteBuf.asFloatBuffer();
        _vertexBuffer.put(_vertices);
        ((Buffer) _vertexBuffer).position(0);
    }

    public void render(GL10 gl) {

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, _vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, _textureBuffer);

        // 12 floats divided by 3 per vertex gives 4 vertices, drawn as two triangles.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, _vertices.length / 3);
    }

}
