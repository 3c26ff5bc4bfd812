/*
 * Hands audio chunks from one producer thread to a consumer, first in first out. A single
 * ReentrantLock guards the queue, and its notEmpty condition wakes a waiting consumer. The
 * producer calls addRecord for each chunk and then addRecordFinish once. The consumer calls
 * takeData, which blocks on an empty queue until either of those calls happens. Once the finish
 * flag is set and the queue is drained, takeData returns null instead of waiting.
 */
package com.quararex.asr.recoginition.offline;

import com.quararex.asr.recoginition.function.Logger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AudioQueue {
    private final String tag = AudioQueue.class.getName();
    private Lock lock = new ReentrantLock();
    private Condition notEmpty = lock.newCondition();
    private Queue<byte[]> queue = new LinkedList<>();
    private boolean addFinished = false;

    public final void addRecordFinish() {
        Logger.log(this.tag, "addRecordFinish in...");
        this.lock.lock();
        try {
            this.addFinished = true;
            // Waking a consumer blocked in takeData lets it see the flag and return null rather
            // than wait for data that will never come.
            this.notEmpty.signal();
        } finally {
            this.lock.unlock();
        }
        Logger.log(this.tag, "addRecordFinish out... + mAddFinish= " + this.addFinished);
    }

    public final void addRecord(byte[] command) {
        this.lock.lock();
        try {
            this.queue.offer(command);
            this.notEmpty.signal();
        } finally {
            this.lock.unlock();
        }
    }

    public final boolean isAddFinished() {
        return this.addFinished;
    }

    public final byte[] takeData() {
        this.lock.lock();
        try {
            // Waits only while nothing is queued and the producer hasn't finished; poll returns
            // null on an empty queue, and null is also returned after an interrupt.
            if (size() == 0 && !this.addFinished) {
                this.notEmpty.await();
            }
            return this.queue.poll();
        } catch (final InterruptedException e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        return null;
    }

    public final int size() {
        return this.queue.size();
    }

    public final void clear() {
        this.queue.clear();
    }
}
