package com.ai.face.faceVerify.verify.liveness;

/**
 * How strictly MotionLivenessDetector judges an action; VerifyProcess also picks the ML Kit
 * performance mode from it (PERFORMANCE_MODE_FAST or PERFORMANCE_MODE_ACCURATE).
 */
public enum MotionLivenessMode {
    FAST,     // 快速模式：动作幅度与合格次数要求较宽松，ML Kit 快速检测
    ACCURATE  // 标准模式：更大的幅度、更多的合格次数，ML Kit 精确检测
}
