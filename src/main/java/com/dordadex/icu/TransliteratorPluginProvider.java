/*
 * Lets callers reach the plugin's service without knowing how it is bound; TransliteratorHelper
 * implements it.
 */
package com.dordadex.icu;

/**
 * Gives the plugin's service, or null while it is not connected.
 */
public interface TransliteratorPluginProvider {

    ITransliteratorPlugin getPlugin();
}
