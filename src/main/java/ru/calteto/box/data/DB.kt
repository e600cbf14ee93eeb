/*
 * Keeps a database table name as a compile-time string constant.
 */
package ru.calteto.box.data

object DB {
    const val CHART_VOTES_TABLE = "ChartVotes"
}
