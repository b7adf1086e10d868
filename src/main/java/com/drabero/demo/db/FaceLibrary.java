/*
 * Keeps an in-memory copy of all stored face records for matching against a query feature. reload
 * replaces the list from FaceDbHelper, so searches find nothing until it has run. search and
 * searchTop score every record with a usable feature through the engine's compare. Every access to
 * the list is synchronized on it, so a reload cannot interleave with a running search.
 */
package com.drabero.demo.db;

import android.content.Context;

import com.drabero.demo.engine.JalralioFaceEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * 内存特征库 + 1:N 比对
 */
public class FaceLibrary {

    private static FaceLibrary instance;

    public static synchronized FaceLibrary get() {
        if (instance == null) instance = new FaceLibrary();
        return instance;
    }

    private final List<FaceDbHelper.FaceRecord> records = new ArrayList<>();

    public void reload(Context ctx) {
        synchronized (records) {
            records.clear();
            records.addAll(FaceDbHelper.get(ctx).queryAll());
        }
    }

    public int size() {
        synchronized (records) { return records.size(); }
    }

    // 1:N 检索：返回最高分数记录，以及分数
    public static class MatchResult {
        public FaceDbHelper.FaceRecord record;
        public float score;
        public MatchResult(FaceDbHelper.FaceRecord r, float s) { record = r; score = s; }
    }

    public MatchResult search(JalralioFaceEngine engine, float[] query) {
        // With no usable records, the result has a null record and a score of -1. The strict
        // comparison keeps the earliest-created record when scores tie.
        float best = -1f;
        FaceDbHelper.FaceRecord bestRecord = null;
        synchronized (records) {
            for (FaceDbHelper.FaceRecord r : records) {
                if (r.feature == null || r.feature.length == 0) continue;
                float s = engine.compare(query, r.feature);
                if (s > best) { best = s; bestRecord = r; }
            }
        }
        return new MatchResult(bestRecord, best);
    }

    // Top N: returns the N highest-scoring records
    public List<MatchResult> searchTop(JalralioFaceEngine engine, float[] query, int n) {
        List<MatchResult> all = new ArrayList<>();
        synchronized (records) {
            for (FaceDbHelper.FaceRecord r : records) {
                if (r.feature == null || r.feature.length == 0) continue;
                float s = engine.compare(query, r.feature);
                all.add(new MatchResult(r, s));
            }
        }
        // Sorting happens after the lock is released, since the results list is local to this
        // call. The comparator's argument order gives the highest score first.
        all.sort((a, b) -> Float.compare(b.score, a.score));
        // Copying the sublist returns an independent list. When n is at least the number of scored
        // records, all of them are returned.
        if (all.size() > n) return new ArrayList<>(all.subList(0, n));
        return all;
    }
}
