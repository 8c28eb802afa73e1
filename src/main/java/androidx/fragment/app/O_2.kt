package androidx.fragment.app

/**
 * The owner whose back presses RunnableDispatcher kind 4 hands to FragmentBackHelper.
 */
typealias O_2 = FragmentActivity
