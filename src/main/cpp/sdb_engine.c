/*
 * SDBEngine: the native side of FlamingParticles. One particle system a handle: particles are
 * born along the bottom edge, rise at up to the max velocity with a sideways flicker, fade over
 * their life and are born again at the bottom. Positions are in clip space (-1 to 1); sizes are
 * in pixels. A handle of 0 (before build, after release) does nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <GLES2/gl2.h>

#define JNI_NAME(name) Java_com_gmail_debock_steven_antcolony_FlamingParticles_##name

/* Floats a particle hands to the shader: x, y, point size, r, g, b, a. */
#define VERTEX_FLOATS 7

typedef struct {
    float maxVelocity;
    float color[4];
    float size;
    int screenWidth;
    int screenHeight;
    int screenDpi;

    int count;
    float *x, *y, *vx, *vy, *life, *lifeSpan;
    float *vertices;

    unsigned int seed;
    int programBuilt;
    GLuint program;
} FlameSystem;

static const char *VERTEX_SHADER =
    "attribute vec2 aPosition;\n"
    "attribute float aSize;\n"
    "attribute vec4 aColor;\n"
    "varying vec4 vColor;\n"
    "void main() {\n"
    "    gl_Position = vec4(aPosition, 0.0, 1.0);\n"
    "    gl_PointSize = aSize;\n"
    "    vColor = aColor;\n"
    "}\n";

static const char *FRAGMENT_SHADER =
    "precision mediump float;\n"
    "varying vec4 vColor;\n"
    "void main() {\n"
    "    if (length(gl_PointCoord - vec2(0.5)) > 0.5)\n"
    "        discard;\n"
    "    gl_FragColor = vColor;\n"
    "}\n";

static FlameSystem *fromHandle(jlong handle) {
    return (FlameSystem *) (intptr_t) handle;
}

/* A random float from 0 to 1. */
static float randomUnit(FlameSystem *s) {
    return (float) rand_r(&s->seed) / (float) RAND_MAX;
}

static void freeParticles(FlameSystem *s) {
    free(s->x);
    free(s->y);
    free(s->vx);
    free(s->vy);
    free(s->life);
    free(s->lifeSpan);
    free(s->vertices);
    s->x = s->y = s->vx = s->vy = s->life = s->lifeSpan = s->vertices = NULL;
    s->count = 0;
}

/* Births particle i on the bottom edge; a fresh one starts a full life, else a random part of one. */
static void spawn(FlameSystem *s, int i, int fresh) {
    s->x[i] = randomUnit(s) * 2.0f - 1.0f;
    s->y[i] = -1.0f;
    s->vx[i] = 0.0f;
    s->vy[i] = s->maxVelocity * (0.5f + 0.5f * randomUnit(s));
    s->lifeSpan[i] = 1.0f + randomUnit(s);
    s->life[i] = fresh ? s->lifeSpan[i] : randomUnit(s) * s->lifeSpan[i];
}

JNIEXPORT jlong JNICALL JNI_NAME(nativeBuildParticles)(JNIEnv *env, jobject self) {
    FlameSystem *s = calloc(1, sizeof(FlameSystem));
    if (s == NULL)
        return 0;
    s->maxVelocity = 0.5f;
    s->color[0] = s->color[1] = s->color[2] = s->color[3] = 1.0f;
    s->size = 1.0f;
    s->screenDpi = 160;
    s->seed = 1;
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL JNI_NAME(nativeSetMaxVelocity)(JNIEnv *env, jobject self, jlong handle, jfloat maxSpeed) {
    FlameSystem *s = fromHandle(handle);
    if (s != NULL)
        s->maxVelocity = maxSpeed;
}

JNIEXPORT void JNICALL JNI_NAME(nativeSetColor)(JNIEnv *env, jobject self, jlong handle,
                                                jfloat r, jfloat g, jfloat b, jfloat a) {
    FlameSystem *s = fromHandle(handle);
    if (s == NULL)
        return;
    s->color[0] = r;
    s->color[1] = g;
    s->color[2] = b;
    s->color[3] = a;
}

JNIEXPORT void JNICALL JNI_NAME(nativeSetSize)(JNIEnv *env, jobject self, jlong handle, jfloat size) {
    FlameSystem *s = fromHandle(handle);
    if (s != NULL)
        s->size = size;
}

JNIEXPORT void JNICALL JNI_NAME(nativeSetScreenWidth)(JNIEnv *env, jobject self, jlong handle, jint width) {
    FlameSystem *s = fromHandle(handle);
    if (s != NULL)
        s->screenWidth = width;
}

JNIEXPORT void JNICALL JNI_NAME(nativeSetScreenHeight)(JNIEnv *env, jobject self, jlong handle, jint height) {
    FlameSystem *s = fromHandle(handle);
    if (s != NULL)
        s->screenHeight = height;
}

JNIEXPORT void JNICALL JNI_NAME(nativeSetScreenDPI)(JNIEnv *env, jobject self, jlong handle, jint dpi) {
    FlameSystem *s = fromHandle(handle);
    if (s != NULL)
        s->screenDpi = dpi;
}

/*
 * Spawns the particles: one for every two pixels of the screen's width (16 at the least), with
 * their point size scaled from dp to pixels by the screen's dpi.
 */
JNIEXPORT void JNICALL JNI_NAME(nativeDoInitialize)(JNIEnv *env, jobject self, jlong handle) {
    FlameSystem *s = fromHandle(handle);
    if (s == NULL)
        return;
    freeParticles(s);
    s->count = s->screenWidth / 2 > 16 ? s->screenWidth / 2 : 16;
    s->x = calloc(s->count, sizeof(float));
    s->y = calloc(s->count, sizeof(float));
    s->vx = calloc(s->count, sizeof(float));
    s->vy = calloc(s->count, sizeof(float));
    s->life = calloc(s->count, sizeof(float));
    s->lifeSpan = calloc(s->count, sizeof(float));
    s->vertices = calloc(VERTEX_FLOATS * s->count, sizeof(float));
    if (!s->x || !s->y || !s->vx || !s->vy || !s->life || !s->lifeSpan || !s->vertices) {
        freeParticles(s);
        return;
    }
    for (int i = 0; i < s->count; i++) {
        spawn(s, i, 0);
        /* Spread the first particles over the height they would have risen to. */
        s->y[i] += (s->lifeSpan[i] - s->life[i]) * s->vy[i];
    }
}

JNIEXPORT void JNICALL JNI_NAME(nativeDoUpdate)(JNIEnv *env, jobject self, jlong handle, jfloat delta) {
    FlameSystem *s = fromHandle(handle);
    if (s == NULL)
        return;
    float pixelScale = s->screenDpi / 160.0f;
    for (int i = 0; i < s->count; i++) {
        s->life[i] -= delta;
        if (s->life[i] <= 0.0f || s->y[i] > 1.0f)
            spawn(s, i, 1);

        /* The flicker: a random sideways push, damped so the flame stays upright. */
        s->vx[i] += (randomUnit(s) - 0.5f) * 4.0f * s->maxVelocity * delta;
        s->vx[i] *= 0.9f;
        s->x[i] += s->vx[i] * delta;
        s->y[i] += s->vy[i] * delta;

        float fraction = s->life[i] / s->lifeSpan[i];
        float *v = s->vertices + i * VERTEX_FLOATS;
        v[0] = s->x[i];
        v[1] = s->y[i];
        v[2] = s->size * pixelScale * (0.5f + 0.5f * fraction);
        v[3] = s->color[0];
        v[4] = s->color[1];
        v[5] = s->color[2];
        v[6] = s->color[3] * fraction;
    }
}

static GLuint compileShader(GLenum type, const char *source) {
    GLuint shader = glCreateShader(type);
    if (shader == 0)
        return 0;
    glShaderSource(shader, 1, &source, NULL);
    glCompileShader(shader);
    GLint compiled = 0;
    glGetShaderiv(shader, GL_COMPILE_STATUS, &compiled);
    if (!compiled) {
        glDeleteShader(shader);
        return 0;
    }
    return shader;
}

static GLuint buildProgram(void) {
    GLuint vs = compileShader(GL_VERTEX_SHADER, VERTEX_SHADER);
    GLuint fs = compileShader(GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
    GLuint program = (vs && fs) ? glCreateProgram() : 0;
    if (program != 0) {
        glAttachShader(program, vs);
        glAttachShader(program, fs);
        glLinkProgram(program);
        GLint linked = 0;
        glGetProgramiv(program, GL_LINK_STATUS, &linked);
        if (!linked) {
            glDeleteProgram(program);
            program = 0;
        }
    }
    if (vs)
        glDeleteShader(vs);
    if (fs)
        glDeleteShader(fs);
    return program;
}

JNIEXPORT void JNICALL JNI_NAME(nativeDoRender)(JNIEnv *env, jobject self, jlong handle) {
    FlameSystem *s = fromHandle(handle);
    if (s == NULL || s->count == 0)
        return;
    if (!s->programBuilt) {
        s->program = buildProgram();
        s->programBuilt = 1;
    }
    if (s->program == 0)
        return;

    glEnable(GL_BLEND);
    glBlendFunc(GL_SRC_ALPHA, GL_ONE);
    glUseProgram(s->program);

    GLint position = glGetAttribLocation(s->program, "aPosition");
    GLint size = glGetAttribLocation(s->program, "aSize");
    GLint color = glGetAttribLocation(s->program, "aColor");
    GLsizei stride = sizeof(float) * VERTEX_FLOATS;
    glEnableVertexAttribArray(position);
    glEnableVertexAttribArray(size);
    glEnableVertexAttribArray(color);
    glVertexAttribPointer(position, 2, GL_FLOAT, GL_FALSE, stride, s->vertices);
    glVertexAttribPointer(size, 1, GL_FLOAT, GL_FALSE, stride, s->vertices + 2);
    glVertexAttribPointer(color, 4, GL_FLOAT, GL_FALSE, stride, s->vertices + 3);

    glDrawArrays(GL_POINTS, 0, s->count);

    glDisableVertexAttribArray(position);
    glDisableVertexAttribArray(size);
    glDisableVertexAttribArray(color);
    glDisable(GL_BLEND);
}

JNIEXPORT void JNICALL JNI_NAME(nativeRelease)(JNIEnv *env, jobject self, jlong handle) {
    FlameSystem *s = fromHandle(handle);
    if (s == NULL)
        return;
    if (s->program != 0)
        glDeleteProgram(s->program);
    freeParticles(s);
    free(s);
}
