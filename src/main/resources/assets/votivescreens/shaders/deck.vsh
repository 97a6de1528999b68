#version 150 core

in vec2 a_pos;
uniform mat4 u_mvp;
out vec2 v_uv;

void main() {
    v_uv = a_pos;
    gl_Position = u_mvp * vec4(a_pos, 0.0, 1.0);
}
