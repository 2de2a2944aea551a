package com.fenmerel.screenpal_android.core.agent.runner

/** [InstructionRunner] 的执行状态；COMPLETED、FAILED、STOPPED 为结束状态。 */
enum class RunnerState {
    IDLE,
    RUNNING,
    COMPLETED,
    FAILED,
    STOPPED,
}
