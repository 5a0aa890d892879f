/*
 * Readiness check JsController consults before running queued scripts; a null controller counts as
 * ready.
 */
package com.norvenia.photolab.utils.web;

public interface WebViewController {
    boolean isReady();
}
