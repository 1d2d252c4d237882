/*
 * Keeps M3U8 tasks in insertion order, treating the first as the current head. Tasks are appended
 * with offer and read with peek or isHead, and poll drops the head and returns the next one.
 * Lookups rely on M3U8Task equality.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS

import uts.sdk.modules.XFM3u8CacheServerUTS.bean.M3U8Task

class DownloadQueue {

    private val queue: MutableList<M3U8Task>;

    init {
        queue = mutableListOf<M3U8Task>();

    }

    fun offer(task: M3U8Task) {
        queue.add(task)
    }


    // Drops the current head and returns the new head, if any
    fun poll(): M3U8Task? {
        try {
            // Example: [A, B, C] loses A and returns B, while [A] becomes empty and returns null.
            if (this.queue.size >= 2) {
                this.queue.removeAt(0);
                return this.queue[0];
            }
            if (this.queue.size == 1) {
                this.queue.removeAt(0);
            }
        } catch (e: java.lang.Exception) {

        }
        return null;
    }

    fun peek(): M3U8Task? {
        try {
            if (this.queue.size > 0) {
                return this.queue[0];
            }
        } catch (e: java.lang.Exception) {

        }
        return null;
    }


    
    fun remove(task: M3U8Task): Boolean {
        if (this.contains(task)) {
            return this.queue.remove(task);
        }
        return false;
    }

    fun contains(task: M3U8Task): Boolean {
        return this.queue.contains(task);
    }

    fun getTask(url: String): M3U8Task? {
        try {
            // first throws when no task matches, and the catch turns that into null; with
            // duplicates the earliest match wins.
            return this.queue.first({ obj -> obj.url == url });
        } catch (e: java.lang.Exception) {

        }
        return null;
    }

    val isEmpty: Boolean
        get() = this.size() == 0;

    fun size(): Int {
        return this.queue.size;
    }

    fun isHead(url: String): Boolean {
        // Builds a fresh M3U8Task from the url and compares it with equals against the head.
        return this.isHead(M3U8Task(url));
    }

    fun isHead(task: M3U8Task): Boolean {
        return task == this.peek();
    }
}
