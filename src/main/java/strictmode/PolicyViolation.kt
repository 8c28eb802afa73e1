package strictmode

/**
 * A strict-mode policy violation (RunnableDispatcher kind 5 logs and throws it).
 */
open class PolicyViolation(message: String) : RuntimeException(message)
