package com.alteria.home;

import okhttp3.Call;

/**
 * One pass of {@link ProactiveScheduler#runDueProfiles}: onStopJob sets {@link #stopped} and
 * cancels {@link #client}, the pass's network call if it has one.
 */
public class ServiceState {
    public volatile boolean stopped;
    public volatile Call client;
}
