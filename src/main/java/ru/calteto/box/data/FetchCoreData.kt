/*
 * Requests the config from one fixed URL and unwraps the response with bodyOrNull.
 */
package ru.calteto.box.data

import ru.calteto.box.utils.bodyOrNull

suspend fun Repository.DataModule.fetchCoreData() = repository.api.getConfig("http://radio.example/export/next_geomobile").bodyOrNull()
