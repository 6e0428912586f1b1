package com.google.ads;

/**
 * Stand-in for the old AdMob SDK's AdRequest: the ad service is not rebuilt, so a request holds
 * nothing.
 */
public class AdRequest {
}
