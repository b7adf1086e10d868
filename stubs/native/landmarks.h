/* Shared by the native stand-ins: landmark points placed on a face box by fixed face proportions. */
#include <math.h>

/* Writes n (5 or 68) points as x, y pairs for the box (bx, by, bw, bh). */
static void place_landmarks(int n, float bx, float by, float bw, float bh, float *out) {
    float p[136];
    int k = 0;
    if (n == 5) {
        static const float five[10] = {0.3f, 0.4f, 0.7f, 0.4f, 0.5f, 0.6f, 0.35f, 0.78f, 0.65f, 0.78f};
        for (; k < 10; k++) p[k] = five[k];
    } else {
        int i;
        for (i = 0; i < 17; i++) {            /* jaw */
            double a = M_PI * i / 16;
            p[k++] = (float) (0.5 - 0.5 * cos(a)); p[k++] = (float) (0.3 + 0.65 * sin(a));
        }
        for (i = 0; i < 10; i++) {            /* brows */
            p[k++] = 0.15f + 0.3f * (i % 5) / 4 + (i < 5 ? 0 : 0.4f); p[k++] = 0.28f;
        }
        for (i = 0; i < 4; i++) { p[k++] = 0.5f; p[k++] = 0.38f + 0.06f * i; }   /* nose bridge */
        for (i = 0; i < 5; i++) { p[k++] = 0.4f + 0.05f * i; p[k++] = 0.62f; }   /* nostrils */
        for (i = 0; i < 12; i++) {            /* eyes */
            double a = M_PI * (i % 6) / 3;
            p[k++] = (float) ((i < 6 ? 0.3 : 0.7) - 0.08 * cos(a)); p[k++] = (float) (0.4 - 0.03 * sin(a));
        }
        for (i = 0; i < 20; i++) {            /* mouth, outer 12 then inner 8 */
            int outer = i < 12, m = outer ? i : i - 12;
            double a = 2 * M_PI * m / (outer ? 12 : 8);
            p[k++] = (float) (0.5 - (outer ? 0.15 : 0.1) * cos(a));
            p[k++] = (float) (0.78 - (outer ? 0.06 : 0.03) * sin(a));
        }
    }
    for (k = 0; k < 2 * n; k += 2) {
        out[k] = bx + p[k] * bw;
        out[k + 1] = by + p[k + 1] * bh;
    }
}
