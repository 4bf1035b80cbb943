/*
 * Draws vertex lists with OpenGL 3 through one shader program that init compiles and links and
 * dispose deletes. A frame starts with startDisplay3d or startDisplay2d. These make the program
 * current and set its projection, model-view, lighting and clip-plane uniforms and the depth-test
 * state. The draw methods never call glUseProgram, so one of the start methods must run first.
 * Each draw packs its points into a new vertex buffer, sets the color and normal uniforms, calls
 * glDrawArrays and deletes the buffer. Uniform values stay on the program, so color, normal, clip
 * plane and the stipple flag carry over to later calls until they are set again.
 */
package com.syneza.modeller.canvas3d;

import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.geom.Vector4d;
import com.gsl.gwt.shared.util.ListFunctions;
import com.jogamp.opengl.GL3;

import java.nio.FloatBuffer;
import java.util.List;
import java.util.RandomAccess;

import static com.jogamp.opengl.GL.GL_ARRAY_BUFFER;
import static com.jogamp.opengl.GL.GL_BLEND;
import static com.jogamp.opengl.GL.GL_DEPTH_TEST;
import static com.jogamp.opengl.GL.GL_FALSE;
import static com.jogamp.opengl.GL.GL_FLOAT;
import static com.jogamp.opengl.GL.GL_LINES;
import static com.jogamp.opengl.GL.GL_LINE_LOOP;
import static com.jogamp.opengl.GL.GL_LINE_STRIP;
import static com.jogamp.opengl.GL.GL_ONE_MINUS_SRC_ALPHA;
import static com.jogamp.opengl.GL.GL_SRC_ALPHA;
import static com.jogamp.opengl.GL.GL_STATIC_DRAW;
import static com.jogamp.opengl.GL.GL_TRIANGLES;
import static com.jogamp.opengl.GL2ES2.GL_COMPILE_STATUS;
import static com.jogamp.opengl.GL2ES2.GL_FRAGMENT_SHADER;
import static com.jogamp.opengl.GL2ES2.GL_LINK_STATUS;
import static com.jogamp.opengl.GL2ES2.GL_VERTEX_SHADER;
import static com.jogamp.opengl.GL2GL3.GL_QUADS;

public class GlRenderer {
    /**
     * Near and far distances of the perspective projection; ZFAR is also the clip-plane offset
     * that both start methods restore.
     */
    private static final float ZNEAR = 0.2f;
    private static final float ZFAR = 10_000;
    private final boolean transparencyEnabled = false;
    // OpenGL program
    private int program;
    private int modelViewMatrixLocation;
    /**
     * Read at the start of every 3d pass: its orthogonal flag and zoom choose the projection, and
     * its transform becomes the model-view matrix.
     */
    private final Camera camera;

    public GlRenderer(Camera camera) {
        this.camera = camera;
    }

    /**
     * Needs a current GL3 context and must run before any other GL method here. In the shaders,
     * clipDistance is the world position dotted with clipPlane, and fragments with a negative
     * value are discarded. Stippling measures the distance between a fragment's normalized-device
     * position and the flat one taken from the line's provoking vertex; where that distance times
     * 1000, modulo 20, is at most 10, the fragment is written fully transparent. For example 0.005
     * gives 5, a gap, and 0.015 gives 15, drawn. Lighting scales RGB by 0.8 ambient plus up to 0.2
     * diffuse from a fixed light.
     */
    public void init(GL3 gl) {
        // define and compile vertex shader
        String vertexShaderSource = """
                #version 330 core

                uniform mat4 modelViewMatrix;
                uniform mat4 projectionMatrix;
                uniform vec4 clipPlane;

                in vec3 worldPosition;
                in vec2 texCoord;

                out vec3 fragPosition;
                out vec3 screenPosition;
                flat out vec3 screenPositionFlat;
                out float clipDistance;

                void main() {
                	vec4 cameraPosition = modelViewMatrix * vec4(worldPosition, 1.0);
                	gl_Position = projectionMatrix * cameraPosition;
                	fragPosition = cameraPosition.xyz;
                	screenPosition = gl_Position.xyz / gl_Position.w;
                	screenPositionFlat = gl_Position.xyz / gl_Position.w;
                	clipDistance = dot(vec4(worldPosition, 1.0), clipPlane);
                }
                """;

        // define and compile fragment shader
        String fragmentShaderSource = """
                #version 330 core

                uniform vec4 color;
                uniform vec3 normal;
                uniform bool enableLighting;
                uniform bool enableStippling;

                in vec3 fragPosition;
                in vec3 screenPosition;
                flat in vec3 screenPositionFlat;
                in float clipDistance;

                out vec4 fragColor;

                void main() {
                	if(clipDistance < 0.0) {
                		discard;
                	}

                	if(enableStippling) {
                		if(mod(distance(screenPosition, screenPositionFlat) * 1000, 20) <= 10) {
                			fragColor = vec4(0, 0, 0, 0);
                			return;
                		}
                	}

                	if(enableLighting) {
                		vec3 lightPosition = vec3(-0.5f, -0.8f, -0.3f);
                		vec4 lightDiffuse = vec4(0.2f, 0.2f, 0.2f, 1.0f);
                		vec4 lightAmbient = vec4(0.8f, 0.8f, 0.8f, 1.0f);

                		vec3 lightDir = normalize(lightPosition - fragPosition);
                		float diff = max(dot(normalize(normal), lightDir), 0.0);
                		vec4 diffuse = diff * lightDiffuse;

                	    fragColor = (diffuse + lightAmbient) * color;
                	} else {
                		fragColor = color;
                	}
                }
                """;

        int vertexShader = gl.glCreateShader(GL_VERTEX_SHADER);
        gl.glShaderSource(vertexShader, 1, new String[]{ vertexShaderSource }, null);
        gl.glCompileShader(vertexShader);
        // The check helpers only print failures, so init carries on and returns normally even when
        // a shader fails to compile or the program fails to link.
        checkCompileErrors(gl, vertexShader, "VERTEX");

        // Fragment shader compilation
        int fragmentShader = gl.glCreateShader(GL_FRAGMENT_SHADER);
        gl.glShaderSource(fragmentShader, 1, new String[]{ fragmentShaderSource }, null);
        gl.glCompileShader(fragmentShader);
        checkCompileErrors(gl, fragmentShader, "FRAGMENT");

        // Shader program linking
        program = gl.glCreateProgram();
        gl.glAttachShader(program, vertexShader);
        gl.glAttachShader(program, fragmentShader);
        gl.glLinkProgram(program);
        checkLinkErrors(gl, program);

        // Delete shaders as they are linked into our program now and no longer necessary
        gl.glDeleteShader(vertexShader);
        gl.glDeleteShader(fragmentShader);
    }

    // Utility functions
    private static void checkCompileErrors(GL3 gl, int shader, String type) {
        // Reads the compile status; on failure it prints at most 1024 bytes of the info log to
        // standard error, prefixed by the shader type, and returns without throwing.
        int[] success = new int[1];
        gl.glGetShaderiv(shader, GL_COMPILE_STATUS, success, 0);
        if (success[0] == GL_FALSE) {
            byte[] infoLog = new byte[1024];
            gl.glGetShaderInfoLog(shader, 1024, null, 0, infoLog, 0);
            System.err.println(type + " SHADER COMPILATION ERROR:\n" + new String(infoLog));
        }
    }

    private static void checkLinkErrors(GL3 gl, int program) {
        int[] success = new int[1];
        gl.glGetProgramiv(program, GL_LINK_STATUS, success, 0);
        if (success[0] == GL_FALSE) {
            byte[] infoLog = new byte[1024];
            gl.glGetProgramInfoLog(program, 1024, null, 0, infoLog, 0);
            System.err.println("PROGRAM LINKING ERROR:\n" + new String(infoLog));
        }
    }

    /**
     * Turns lighting and depth testing on so that 3d geometry hides what lies behind it. Resetting
     * the clip plane to ZFAR undoes any earlier setClipPlane call. Uniform locations are looked up
     * by name on every call.
     */
    public void startDisplay3d(GL3 gl, double width, double height) {
        gl.glUseProgram(program);

        // set the projection matrix
        int projectionMatrixLocation = gl.glGetUniformLocation(program, "projectionMatrix");
        gl.glUniformMatrix4fv(projectionMatrixLocation, 1, false, getProjectionMatrix(width, height), 0);
        int modelViewMatrixLocation = gl.glGetUniformLocation(program, "modelViewMatrix");
        gl.glUniformMatrix4fv(modelViewMatrixLocation, 1, false, getModelViewMatrix(camera), 0);
        int enableLightingLocation = gl.glGetUniformLocation(program, "enableLighting");
        gl.glUniform1i(enableLightingLocation, 1);

        setClipPlane(gl, ZFAR);

        gl.glEnable(GL_DEPTH_TEST);
    }

    /**
     * Sets up pixel-space drawing: the 2d projection, an identity model-view, no lighting and no
     * depth test, so each draw paints over the earlier ones in call order.
     */
    public void startDisplay2d(GL3 gl, double width, double height) {
        gl.glUseProgram(program);

        // set the projection matrix
        int projectionMatrixLocation = gl.glGetUniformLocation(program, "projectionMatrix");
        gl.glUniformMatrix4fv(projectionMatrixLocation, 1, false, getProjectionMatrix2d(width, height), 0);
        int modelViewMatrixLocation = gl.glGetUniformLocation(program, "modelViewMatrix");
        gl.glUniformMatrix4fv(modelViewMatrixLocation, 1, false, getIdentityMatrix(), 0);
        int enableLightingLocation = gl.glGetUniformLocation(program, "enableLighting");
        gl.glUniform1i(enableLightingLocation, 0);

        setClipPlane(gl, ZFAR);

        gl.glDisable(GL_DEPTH_TEST);
    }

    /**
     * With the plane (0, 0, -1, location), the shader's clip distance is location minus world z,
     * so fragments above that z are discarded: for location 5, a point at z 7 gives -2 and is cut,
     * while one at z 3 gives 2 and stays.
     */
    public void setClipPlane(GL3 gl, double location) {
        int clipPlaneLocation = gl.glGetUniformLocation(program, "clipPlane");
        gl.glUniform4f(clipPlaneLocation, 0, 0, -1, (float) location);
    }

    /**
     * Turns stippling on for this draw only. Depth testing is off so the dashes show through
     * geometry, and alpha blending is on so the transparent gaps leave the frame buffer unchanged.
     * Afterwards blending is switched off again only if it was off on entry, while depth testing
     * always ends enabled and the polygon offset always ends at 0.4, 0.4.
     */
    public void drawStippleLines(GL3 gl, List<Vector3d> points, Vector4d color) {
        int enableStipplingLocation = gl.glGetUniformLocation(program, "enableStippling");
        gl.glUniform1i(enableStipplingLocation, 1);

        boolean blendEnabled = gl.glIsEnabled(GL_BLEND);
        gl.glDisable(GL_DEPTH_TEST);
        gl.glEnable(GL_BLEND);
        gl.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        gl.glPolygonOffset(0, 0);
        draw(gl, GL_LINES, points, new Vector3d(1, 0, 0), color);
        gl.glUniform1i(enableStipplingLocation, 0);
        gl.glPolygonOffset(0.4f, 0.4f);
        if (!blendEnabled) {
            gl.glDisable(GL_BLEND);
        }
        gl.glEnable(GL_DEPTH_TEST);
    }

    /**
     * Lines pass a fixed normal of (1, 0, 0), which still feeds the lighting term while 3d mode
     * has lighting on.
     */
    public void drawLines(GL3 gl, List<Vector3d> points, Vector4d color) {
        draw(gl, GL_LINES, points, new Vector3d(1, 0, 0), color);
    }

    public void drawLine(GL3 gl, Vector3d start, Vector3d end, Vector4d color) {
        draw(gl, GL_LINES, List.of(start, end), new Vector3d(1, 0, 0), color);
    }

    public void drawTriangle(GL3 gl, List<Vector3d> triangle, Vector3d normal, Vector4d color) {
        draw(gl, GL_TRIANGLES, triangle, normal, color);
    }

    public void drawTriangles(GL3 gl, List<List<Vector3d>> triangles, Vector3d normal, Vector4d color) {
        // All triangles are flattened into one vertex list and drawn in a single call with one
        // normal and one color, so every inner list must hold exactly three points for
        // GL_TRIANGLES to group the vertices correctly.
        draw(gl, GL_TRIANGLES, ListFunctions.flatten(triangles), normal, color);
    }

    public void drawLineStrip(GL3 gl, List<Vector3d> points, Vector4d color) {
        draw(gl, GL_LINE_STRIP, points, new Vector3d(1, 0, 0), color);
    }

    public void drawLineLoop(GL3 gl, List<Vector3d> points, Vector4d color) {
        draw(gl, GL_LINE_LOOP, points, new Vector3d(1, 0, 0), color);
    }

    public void drawQuads(GL3 gl, List<Vector3d> points, Vector4d color) {
        draw(gl, GL_QUADS, points, new Vector3d(0, 0, 1), color);
    }

    public void drawQuads(GL3 gl, List<Vector3d> points, Vector3d normal, Vector4d color) {
        draw(gl, GL_QUADS, points, normal, color);
    }

    public void draw(GL3 gl, int mode, List<Vector3d> points, Vector3d normal, Vector4d color) {
        // Only RandomAccess lists are accepted because every point is fetched by index three
        // times; any other list throws IllegalStateException before any GL state is touched.
        if (!(points instanceof RandomAccess)) {
            throw new IllegalStateException();
        }
        // Vertices are packed as consecutive x, y, z floats at four bytes each, so two points give
        // 6 floats and 24 bytes, with an attribute stride of 12 bytes.
        float[] vertices = new float[points.size() * 3];
        for (int i = 0; i < points.size(); i++) {
            vertices[i * 3 + 0] = (float) points.get(i).getX();
            vertices[i * 3 + 1] = (float) points.get(i).getY();
            vertices[i * 3 + 2] = (float) points.get(i).getZ();
        }

        // set up the vertex buffer
        int[] vbo = new int[1];
        gl.glGenBuffers(1, vbo, 0);
        gl.glBindBuffer(GL_ARRAY_BUFFER, vbo[0]);
        gl.glBufferData(GL_ARRAY_BUFFER, vertices.length * 4, FloatBuffer.wrap(vertices), GL_STATIC_DRAW);

        int positionLocation = gl.glGetAttribLocation(program, "worldPosition");
        gl.glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 3 * 4, 0L);
        gl.glEnableVertexAttribArray(positionLocation);

        // The color and normal uniforms stay set after this call and apply to later draws until
        // they are changed.
        int colorLocation = gl.glGetUniformLocation(program, "color");
        gl.glUniform4f(colorLocation,
                (float) color.getX(),
                (float) color.getY(),
                (float) color.getZ(),
                (float) color.getW());
        int normalLocation = gl.glGetUniformLocation(program, "normal");
        gl.glUniform3f(normalLocation,
                (float) normal.getX(),
                (float) normal.getY(),
                (float) normal.getZ());

        gl.glDrawArrays(mode, 0, points.size());

        gl.glDisableVertexAttribArray(positionLocation);
        gl.glDeleteBuffers(1, vbo, 0);
    }

    /**
     * Uploads every polygon into one shared buffer but issues one glDrawArrays per polygon, so
     * each polygon gets its own color and normal. The three lists must be the same length, or
     * IllegalArgumentException is thrown. For polygons of 3 and 4 points, totalVertices is 7 (21
     * floats), and the draws cover vertices 0–2 and then 3–6.
     */
    public void drawBatch(GL3 gl, int mode, List<List<Vector3d>> polygons, List<Vector3d> normals, List<Vector4d> colors) {
        if (polygons.size() != normals.size() || polygons.size() != colors.size()) {
            throw new IllegalArgumentException("Mismatched batch, normal, or color lists");
        }
        int totalVertices = (int) ListFunctions.sum(ListFunctions.map(polygons, List::size));
        float[] vertices = new float[totalVertices * 3];
        {
            int offset = 0;
            for (List<Vector3d> points : polygons) {
                for (int i = 0; i < points.size(); i++) {
                    vertices[offset * 3 + 0] = (float) points.get(i).getX();
                    vertices[offset * 3 + 1] = (float) points.get(i).getY();
                    vertices[offset * 3 + 2] = (float) points.get(i).getZ();
                    offset++;
                }
            }
        }

        // set up the vertex buffer
        int[] vbo = new int[1];
        gl.glGenBuffers(1, vbo, 0);
        gl.glBindBuffer(GL_ARRAY_BUFFER, vbo[0]);
        gl.glBufferData(GL_ARRAY_BUFFER, vertices.length * 4, FloatBuffer.wrap(vertices), GL_STATIC_DRAW);

        int positionLocation = gl.glGetAttribLocation(program, "worldPosition");
        gl.glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 3 * 4, 0L);
        gl.glEnableVertexAttribArray(positionLocation);

        // Holds the first vertex of the current polygon in the shared buffer and advances by each
        // polygon's size, in the same order that the packing loop wrote them.
        int currentOffset = 0;
        for (int i = 0; i < polygons.size(); i++) {
            List<Vector3d> points = polygons.get(i);
            Vector4d color = colors.get(i);
            Vector3d normal = normals.get(i);
            int colorLocation = gl.glGetUniformLocation(program, "color");
            gl.glUniform4f(colorLocation,
                    (float) color.getX(),
                    (float) color.getY(),
                    (float) color.getZ(),
                    (float) color.getW());
            int normalLocation = gl.glGetUniformLocation(program, "normal");
            gl.glUniform3f(normalLocation,
                    (float) normal.getX(),
                    (float) normal.getY(),
                    (float) normal.getZ());

            gl.glDrawArrays(mode, currentOffset, points.size());
            currentOffset += points.size();
        }

        gl.glDisableVertexAttribArray(positionLocation);
        gl.glBindBuffer(GL_ARRAY_BUFFER, 0);

        gl.glDeleteBuffers(1, vbo, 0);
    }

    // Matrix calculations
    public float[] getProjectionMatrix(double width, double height) {
        // Both branches fill a column-major 4x4 matrix that is uploaded without transposing. In
        // the orthogonal branch the half-extents are width and height times zoom / 5000, so a
        // width of 1000 at zoom 5000 spans -1000 to 1000 and gives matrix[0] = 0.001. The bounds
        // are symmetric, so the x and y translation terms come out 0, and depth is fixed to
        // -1000..1000.
        if (camera.isOrthogonal()) {
            float zoom = (float) camera.getZoom() / 5000f;
            float left = (float) -width * zoom;
            float right = (float) width * zoom;
            float bottom = (float) -height * zoom;
            float top = (float) height * zoom;
            float near = -1000f;
            float far = 1000f;

            float[] matrix = new float[16];
            matrix[0] = 2 / (right - left);
            matrix[5] = 2 / (top - bottom);
            matrix[10] = -2 / (far - near);
            matrix[12] = -(right + left) / (right - left);
            matrix[13] = -(top + bottom) / (top - bottom);
            matrix[14] = -(far + near) / (far - near);
            matrix[15] = 1;
            return matrix;
        } else {
            // In the perspective branch the vertical field of view is 45 degrees, so tanHalfFovy
            // is about 0.414 and matrix[5] about 2.414. matrix[11] = -1 copies -z into w for the
            // perspective divide, and depth maps ZNEAR..ZFAR onto the clip range.
            float fovy = 45;
            float aspect = (float) width / (float) height;
            float tanHalfFovy = (float) Math.tan(Math.toRadians(fovy) / 2);
            float[] matrix = new float[16];
            matrix[0] = 1 / (aspect * tanHalfFovy);
            matrix[5] = 1 / tanHalfFovy;
            matrix[10] = -(ZFAR + ZNEAR) / (ZFAR - ZNEAR);
            matrix[11] = -1;
            matrix[14] = -(2 * ZFAR * ZNEAR) / (ZFAR - ZNEAR);
            return matrix;
        }
    }

    // Orthographic projection in screen coordinates, with the origin at the top left
    public float[] getProjectionMatrix2d(double width, double height) {
        // Maps x from 0..width to -1..1 and y from 0..height to 1..-1, and negates z: with width
        // 800 and height 600, x 400 gives 0 and y 600 gives -1.
        float left = 0f;
        float right = (float) width;
        float bottom = 0f;
        float top = (float) height;
        float near = -1f;
        float far = 1f;

        float[] matrix = new float[16];
        matrix[0] = 2 / (right - left);
        matrix[5] = -2 / (top - bottom);
        matrix[10] = -2 / (far - near);
        matrix[12] = -1;
        matrix[13] = 1;
        matrix[15] = 1;
        return matrix;
    }

    // This is used for rendering things, whose location is specified in screen coordinates
    public float[] getIdentityMatrix() {
        float[] matrix = new float[16];
        matrix[0] = 1;
        matrix[5] = 1;
        matrix[10] = 1;
        matrix[15] = 1;
        return matrix;
    }

    public float[] getModelViewMatrix(Camera camera) {
        // Camera entry (x, y) is stored at index x*4 + y. Because the upload passes transpose
        // false, OpenGL reads that index as column x, row y. The camera argument is used here, not
        // the field.
        float[] matrix = new float[16];
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                matrix[x * 4 + y] = (float) camera.getTransform().getEntry(x, y);
            }
        }
        return matrix;
    }

    public void dispose(GL3 gl) {
        // Once the program is deleted, init has to run again before any further drawing.
        gl.glDeleteProgram(program);
    }
}
