#version 150 core

// Deck / HUD quad. u_mode: 0 rounded panel with border, 1 texture, 2 progress bar, 3 icon.
in vec2 v_uv;
out vec4 fragColor;

uniform int u_mode;
uniform int u_icon;
uniform vec4 u_color;
uniform float u_radius;      // corner radius as a share of the shorter side (0.5 = round)
uniform float u_border;      // border opacity (mode 2: track opacity)
uniform vec3 u_border_col;
uniform vec3 u_accent;
uniform float u_progress;
uniform float u_aspect;      // quad width / height
uniform sampler2D u_tex;
uniform sampler2D u_scene_depth;
uniform vec2 u_resolution;
uniform float u_manual_depth;

// Signed distance to a rounded box centred at 0 with half size b and corner radius r.
float roundBox(vec2 p, vec2 b, float r) {
    vec2 q = abs(p) - b + vec2(r);
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

float segment(vec2 p, vec2 a, vec2 b) {
    vec2 pa = p - a, ba = b - a;
    float h = clamp(dot(pa, ba) / dot(ba, ba), 0.0, 1.0);
    return length(pa - ba * h);
}

float triangle(vec2 p, vec2 a, vec2 b, vec2 c) {
    vec2 e0 = b - a, e1 = c - b, e2 = a - c;
    float s0 = e0.x * (p.y - a.y) - e0.y * (p.x - a.x);
    float s1 = e1.x * (p.y - b.y) - e1.y * (p.x - b.x);
    float s2 = e2.x * (p.y - c.y) - e2.y * (p.x - c.x);
    bool inside = (s0 >= 0.0 && s1 >= 0.0 && s2 >= 0.0) || (s0 <= 0.0 && s1 <= 0.0 && s2 <= 0.0);
    return inside ? 0.0 : 1.0;
}

// Icon coverage (1 inside) in -1..1 space.
float icon(int id, vec2 p) {
    float line = 0.13;
    if (id == 0) return 1.0 - triangle(p, vec2(-0.5, -0.7), vec2(0.7, 0.0), vec2(-0.5, 0.7));          // play
    if (id == 1) return float(min(segment(p, vec2(-0.7, 0.0), vec2(0.7, 0.0)), segment(p, vec2(0.0, -0.7), vec2(0.0, 0.7))) < line); // plus
    if (id == 2) return 1.0 - triangle(p, vec2(-0.7, -0.4), vec2(0.7, -0.4), vec2(0.0, 0.5));          // up
    if (id == 3) return 1.0 - triangle(p, vec2(-0.7, 0.4), vec2(0.7, 0.4), vec2(0.0, -0.5));           // down
    if (id == 4) return float(min(segment(p, vec2(-0.6), vec2(0.6)), segment(p, vec2(-0.6, 0.6), vec2(0.6, -0.6))) < line); // close
    if (id == 5) return float(abs(length(p - vec2(-0.15, 0.15)) - 0.42) < line || segment(p, vec2(0.15, -0.15), vec2(0.7, -0.7)) < line); // search
    if (id == 7) return float(abs(p.y) < 0.7 && abs(p.x) < 0.7 && abs(fract((p.y + 0.7) / 0.7 + 0.5) - 0.5) < 0.14); // queue
    if (id == 8) return float((abs(p.x + 0.25) < 0.45 && abs(fract((p.y + 0.7) / 0.7 + 0.5) - 0.5) < 0.14 && abs(p.y) < 0.7)
                              || triangle(p, vec2(0.35, -0.6), vec2(0.35, 0.1), vec2(0.8, -0.25)) == 0.0); // playlist
    if (id == 9) return float(length(p - vec2(-0.3, 0.2)) < 0.35 || length(p - vec2(0.3, 0.2)) < 0.35
                              || triangle(p, vec2(-0.65, 0.1), vec2(0.65, 0.1), vec2(0.0, -0.7)) == 0.0); // for you
    if (id == 10) return float(abs(length(p - vec2(-0.3, 0.0)) - 0.35) < line || abs(length(p - vec2(0.3, 0.0)) - 0.35) < line); // link
    if (id == 11) return float(abs(length(p) - 0.65) < line || length(p) < 0.25);                      // now
    if (id == 12) return float(triangle(p, vec2(0.6, -0.6), vec2(0.6, 0.6), vec2(-0.3, 0.0)) == 0.0 || abs(p.x + 0.5) < 0.12 && abs(p.y) < 0.6); // previous
    if (id == 13) return float(triangle(p, vec2(-0.6, -0.6), vec2(-0.6, 0.6), vec2(0.3, 0.0)) == 0.0 || abs(p.x - 0.5) < 0.12 && abs(p.y) < 0.6); // next
    if (id == 14) return float(abs(length(p) - 0.55) < line && !(p.x > 0.0 && p.y > 0.0)
                               || triangle(p, vec2(0.25, 0.2), vec2(0.85, 0.2), vec2(0.55, 0.65)) == 0.0); // repeat
    if (id == 15) return float(abs(p.y) < 0.65 && (abs(p.x + 0.3) < 0.16 || abs(p.x - 0.3) < 0.16));  // pause
    if (id == 16) return float(abs(p.x) < 0.55 && abs(p.y) < 0.55);                                   // stop
    return 0.0;
}

void main() {
    if (u_manual_depth > 0.5) {
        float scene = texture(u_scene_depth, gl_FragCoord.xy / u_resolution).r;
        if (gl_FragCoord.z > scene) discard;
    }
    vec2 half_ = vec2(u_aspect, 1.0) * 0.5;
    vec2 p = (v_uv - 0.5) * vec2(u_aspect, 1.0);
    float r = clamp(u_radius, 0.0, 0.5) * min(u_aspect, 1.0);
    float d = roundBox(p, half_, r);
    if (d > 0.0) discard;
    float edge = d > -0.04 * min(u_aspect, 1.0) ? u_border : 0.0;

    vec4 col;
    if (u_mode == 1) {
        col = texture(u_tex, vec2(v_uv.x, 1.0 - v_uv.y));
        col = vec4(mix(col.rgb, u_border_col, edge), col.a);
    } else if (u_mode == 2) {
        col = v_uv.x <= u_progress ? u_color : vec4(u_border_col * 0.35, u_border);
    } else if (u_mode == 3) {
        if (icon(u_icon, (v_uv - 0.5) * 2.0) < 0.5) discard;
        col = u_color;
    } else {
        col = mix(u_color, vec4(u_border_col, 1.0), edge);
        col.a = max(u_color.a, edge);
    }
    if (col.a <= 0.003) discard;
    fragColor = col;
}
