/*
 * Stand-in for the speech engine's audio front end (shared by libvad, librecog and libasrclient):
 * 16 kHz 16-bit mono PCM is cut into 10 ms frames (160 samples); a frame is voiced when its
 * energy stands out. Over the voiced frames it measures what the stand-in recognizers report:
 * how long the speech lasts, its pitch (from zero crossings) and its level.
 */
#ifndef ASR_MEASURE_H
#define ASR_MEASURE_H

#include <math.h>
#include <stdio.h>
#include <string.h>

#define FRAME_SAMPLES 160
#define MAX_SEGMENTS 32
/* A frame is voiced above this RMS (about -40 dBFS). */
#define VOICED_RMS 320.0
/* 30 silent frames (300 ms) end a sentence. */
#define SEGMENT_GAP 30

typedef struct {
    int start, end;          /* in frames */
    long crossings;          /* zero crossings over its voiced frames */
    double energy;           /* sum of squares over its voiced frames */
    long samples;            /* voiced samples */
} segment;

typedef struct {
    short frame[FRAME_SAMPLES];
    int fill;                /* samples in frame */
    int frames;              /* frames seen */
    int silent;              /* silent frames since the last voiced one */
    int voiced;              /* voiced frames seen */
    int count;               /* segments */
    short last;              /* last sample of the previous frame */
    segment seg[MAX_SEGMENTS];
} measure;

static inline double frame_rms(const short *s, int n) {
    double sum = 0;
    for (int i = 0; i < n; i++) sum += (double) s[i] * s[i];
    return n > 0 ? sqrt(sum / n) : 0;
}

static inline void measure_reset(measure *m) { memset(m, 0, sizeof(*m)); }

static inline void measure_frame(measure *m, const short *s) {
    double rms = frame_rms(s, FRAME_SAMPLES);
    if (rms >= VOICED_RMS) {
        segment *g;
        int joined = m->count > 0 && m->silent == 0 && m->frames > 0;
        if (m->count == 0 || m->silent >= SEGMENT_GAP) {
            if (m->count < MAX_SEGMENTS) m->count++;
            g = &m->seg[m->count - 1];
            if (g->samples == 0) g->start = m->frames;
        } else {
            g = &m->seg[m->count - 1];
        }
        if (joined && (m->last < 0) != (s[0] < 0)) g->crossings++;
        for (int i = 1; i < FRAME_SAMPLES; i++)
            if ((s[i - 1] < 0) != (s[i] < 0)) g->crossings++;
        g->energy += rms * rms * FRAME_SAMPLES;
        g->samples += FRAME_SAMPLES;
        g->end = m->frames + 1;
        m->voiced++;
        m->silent = 0;
    } else {
        m->silent++;
    }
    m->last = s[FRAME_SAMPLES - 1];
    m->frames++;
}

/* Feeds little-endian PCM bytes. */
static inline void measure_feed(measure *m, const unsigned char *pcm, int size) {
    for (int i = 0; i + 1 < size; i += 2) {
        m->frame[m->fill++] = (short) (pcm[i] | (pcm[i + 1] << 8));
        if (m->fill == FRAME_SAMPLES) {
            measure_frame(m, m->frame);
            m->fill = 0;
        }
    }
}

static inline int segment_pitch(const segment *g) {
    return g->samples ? (int) lround(g->crossings * 16000.0 / 2 / g->samples) : 0;
}

static inline int segment_db(const segment *g) {
    double rms = g->samples ? sqrt(g->energy / g->samples) : 0;
    return rms > 0 ? (int) lround(20 * log10(rms / 32768.0)) : -99;
}

/* What a sentence is "heard" as, e.g. "1.00 s at 440 Hz, -9 dB". */
static inline int segment_text(const segment *g, char *out, int size) {
    return snprintf(out, size, "%.2f s at %d Hz, %d dB", (g->end - g->start) / 100.0,
                    segment_pitch(g), segment_db(g));
}

#endif
