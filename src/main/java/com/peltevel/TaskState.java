/*
 * Five states of a task: pending, running, done, cancelled and error.
 */
package com.peltevel;

enum TaskState {
    PENDING, RUNNING, DONE, CANCELLED, ERROR
}
