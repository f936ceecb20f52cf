#version 150

// Black over the scope, clear inside the exit pupil (centre xy, radii zw, in screen 0..1) with a
// soft edge; ScopeBlackout darkens the whole scope on top of that.

uniform vec4 ScopeExitPupil;
uniform float ScopeBlackout;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec2 offset = (texCoord0 - ScopeExitPupil.xy) / max(ScopeExitPupil.zw, vec2(0.0001));
    float outside = smoothstep(0.8, 1.0, length(offset));
    fragColor = vec4(0.0, 0.0, 0.0, max(outside, clamp(ScopeBlackout, 0.0, 1.0)));
}
