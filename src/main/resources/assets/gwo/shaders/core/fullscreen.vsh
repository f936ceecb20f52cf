#version 150

// One triangle covering the viewport, placed from gl_VertexID alone: corners (0,0), (2,0) and
// (0,2) in texture space, so no vertex data is bound.

out vec2 texCoord;

void main() {
    texCoord = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    gl_Position = vec4(texCoord * 2.0 - 1.0, 0.0, 1.0);
}
