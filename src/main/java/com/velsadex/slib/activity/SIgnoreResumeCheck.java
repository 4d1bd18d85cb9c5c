package com.velsadex.slib.activity;

/**
 * Marker for screens that skip the resume check (the password lock) when they come to the front.
 */
public interface SIgnoreResumeCheck {
}
