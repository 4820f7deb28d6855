/* Checks of SDBEngine's flame rules, on its own state: built by Maven and run before the Java tests. */
#include "../../main/cpp/sdb_engine.c"

#include <math.h>
#include <stdio.h>

#define CALL(name, ...) JNI_NAME(name)(NULL, NULL, __VA_ARGS__)

static int failures;

static void check(int ok, const char *what) {
    if (!ok) {
        failures++;
        fprintf(stderr, "FAILED: %s\n", what);
    }
}

static FlameSystem *flames(void) {
    jlong handle = JNI_NAME(nativeBuildParticles)(NULL, NULL);
    CALL(nativeSetMaxVelocity, handle, 0.5f);
    CALL(nativeSetColor, handle, 1.0f, 0.5f, 0.0f, 0.8f);
    CALL(nativeSetSize, handle, 10.0f);
    CALL(nativeSetScreenWidth, handle, 400);
    CALL(nativeSetScreenHeight, handle, 800);
    CALL(nativeSetScreenDPI, handle, 320);
    CALL(nativeDoInitialize, handle);
    return fromHandle(handle);
}

int main(void) {
    /* A handle of 0 does nothing. */
    CALL(nativeSetSize, 0, 1.0f);
    CALL(nativeDoInitialize, 0);
    CALL(nativeDoUpdate, 0, 0.1f);
    CALL(nativeDoRender, 0);
    CALL(nativeRelease, 0);

    FlameSystem *s = flames();
    jlong handle = (jlong) (intptr_t) s;
    check(s->count == 200, "one particle for every two pixels of width");
    for (int i = 0; i < s->count; i++)
        check(s->y[i] >= -1.0f && s->y[i] <= 1.0f && s->x[i] >= -1.0f && s->x[i] <= 1.0f, "spawned on screen");

    /* Particles rise at up to the max velocity, and fade as their life runs out. */
    float y = s->y[1];
    s->life[1] = s->lifeSpan[1];
    CALL(nativeDoUpdate, handle, 0.1f);
    check(s->vy[1] >= 0.25f && s->vy[1] <= 0.5f, "rising speed within half and all of the max");
    check(fabsf(s->y[1] - (y + s->vy[1] * 0.1f)) < 1e-5f, "rises by its speed");
    float *v = s->vertices + VERTEX_FLOATS;
    float fraction = s->life[1] / s->lifeSpan[1];
    check(fabsf(v[6] - 0.8f * fraction) < 1e-5f, "alpha fades with the life left");
    check(fabsf(v[2] - 20.0f * (0.5f + 0.5f * fraction)) < 1e-4f, "size in pixels for 320 dpi");
    check(v[3] == 1.0f && v[4] == 0.5f && v[5] == 0.0f, "the colour set");

    /* When its life ends, or it leaves the top, a particle is born again at the bottom. */
    s->life[2] = 0.01f;
    s->y[3] = 1.5f;
    CALL(nativeDoUpdate, handle, 0.05f);
    for (int i = 2; i <= 3; i++) {
        check(s->life[i] == s->lifeSpan[i], "reborn with a full life");
        check(fabsf(s->y[i] - (-1.0f + s->vy[i] * 0.05f)) < 1e-5f, "reborn at the bottom edge");
    }

    CALL(nativeRelease, handle);
    if (failures) {
        fprintf(stderr, "SDBEngine checks: %d failed\n", failures);
        return 1;
    }
    printf("SDBEngine checks passed\n");
    return 0;
}
