/*
 * Accepts a message of type M from a possibly null sender and returns a future for its handling.
 */
package com.garvozo.metro.common;

import com.garvozo.metro.api.ServerId;

import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

public interface Transport<M> {

    public CompletableFuture<Void> handle(@Nullable ServerId sender, M msg) throws Exception;

}
