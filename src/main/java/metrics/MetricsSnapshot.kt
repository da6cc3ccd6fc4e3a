package metrics

enum class DropReason {
    MESSAGE_TOO_OLD,
}

// The dropped events of one log source, counted by reason.
data class SourceDrops(val logSource: String, val counts: Map<DropReason, Long>)

data class MetricsSnapshot(
    val window: LongRange?,
    val entries: List<SourceDrops>,
    val totals: Long?,
    val namespace: String,
)
