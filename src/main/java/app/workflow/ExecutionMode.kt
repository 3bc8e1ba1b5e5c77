/*
 * Enum of two execution modes, SEQUENTIAL and PARALLEL, with no extra state.
 */
package app.workflow

enum class ExecutionMode {
    SEQUENTIAL,
    PARALLEL;
}
