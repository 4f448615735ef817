/*
 * Tracks jobs by key in two separate maps, one picked when the boolean flag is true and the other
 * when false. getJob, addJob and removeJob all route through getJobMap.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

final class JobRegistry {
    private final Map<com.bumptech.glide.load.g, an<?>> jobs = new HashMap<>();
    private final Map<com.bumptech.glide.load.g, an<?>> onlyCacheJobs = new HashMap<>();

    an<?> getJob(com.bumptech.glide.load.g key, boolean onlyRetrieveFromCache) {
        return getJobMap(onlyRetrieveFromCache).get(key);
    }

    void addJob(com.bumptech.glide.load.g key, an<?> job) {
        // The map is picked by the job's own a() flag; an existing job under the key is replaced.
        getJobMap(job.a()).put(key, job);
    }

    void removeJob(com.bumptech.glide.load.g key, an<?> expected) {
        Map<com.bumptech.glide.load.g, an<?>> jobMap = getJobMap(expected.a());
        // Removes only when the stored job equals expected, so a different job under the same key
        // is left in place.
        if (expected.equals(jobMap.get(key))) {
            jobMap.remove(key);
        }
    }

    private Map<com.bumptech.glide.load.g, an<?>> getJobMap(boolean onlyRetrieveFromCache) {
        return onlyRetrieveFromCache ? onlyCacheJobs : jobs;
    }
}
