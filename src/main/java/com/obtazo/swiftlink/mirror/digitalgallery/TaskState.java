/*
 * Lifecycle stages of a task, moving from NotStart through Running to Finished.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

public enum TaskState {
    NotStart, Running, Finished
}
