package com.prinerel.lagunarutolengkapmp3;

/**
 * Gives the dashboard adapter the helper that creates and fills the tile bindings.
 */
public interface ItemBindingProvider {
    ItemBindingUtils getItemBindingUtils();
}
