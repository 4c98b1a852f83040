/*
 * The states are covariant in T, so DataLoadingState and DataErrorState, typed as Nothing, fit any
 * DataLoadState<T>, and a when over them is exhaustive.
 */
package world.respect.lib.dataloadstate

/** The state of loading one value: loading, ready with its data, or failed. */
sealed class DataLoadState<out T>

data object DataLoadingState : DataLoadState<Nothing>()

data class DataReadyState<T>(val data: T) : DataLoadState<T>()

data class DataErrorState(val error: Throwable) : DataLoadState<Nothing>()
