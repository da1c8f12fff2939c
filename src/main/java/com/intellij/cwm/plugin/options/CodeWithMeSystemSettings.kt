/*
 * Holds the lobby server configuration in a StateFlow that starts at Loading, while a coroutine
 * launched at construction reads the real value from PropertiesComponent.
 * setLobbyUrlToPropertiesComponent stores a URL and re-reads the configuration on the calling
 * thread, so readers see the change at once. A stored mode value picks Disabled or Enterprise; any
 * other value, or none, gives Public with the stored URL, or the default URL when none is stored.
 */
package com.intellij.cwm.plugin.options

import com.intellij.ide.util.PropertiesComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.net.URL

/**
 * Loading is only the flow's initial value; readConfiguration never returns it.
 */
sealed interface LobbyServerConfiguration {
  object Disabled : LobbyServerConfiguration
  object Loading : LobbyServerConfiguration
  class Enterprise : LobbyServerConfiguration
  class Public(val url: LobbyUrlState) : LobbyServerConfiguration

  class LobbyUrlState(val serverURL: String, val isEditable: Boolean)
}

/** The application's lobby settings, kept in the host's PropertiesComponent. */
class CodeWithMeSystemSettings(coroutineScope: CoroutineScope) {
  private val config = MutableStateFlow<LobbyServerConfiguration>(LobbyServerConfiguration.Loading)

  /** [LobbyServerConfiguration.Loading] until the settings are read, then the configuration. */
  val currentConfig: StateFlow<LobbyServerConfiguration> = config

  init {
    // The read is asynchronous, so readers must wait past Loading, as lobbyServerUri does.
    coroutineScope.launch { config.value = readConfiguration() }
  }

  fun setLobbyUrlToPropertiesComponent(url: URL) {
    PropertiesComponent.getInstance().setValue(LOBBY_URL_KEY, url.toString())
    // Only the URL key is written; with the mode still disabled or enterprise, the new URL does
    // not appear in the configuration.
    config.value = readConfiguration()
  }

  private fun readConfiguration(): LobbyServerConfiguration {
    val properties = PropertiesComponent.getInstance()
    // Example: with neither key set, the result is Public(LobbyUrlState(DEFAULT_LOBBY_URL,
    // isEditable = true)).
    return when (properties.getValue(LOBBY_MODE_KEY)) {
      DISABLED_MODE -> LobbyServerConfiguration.Disabled
      ENTERPRISE_MODE -> LobbyServerConfiguration.Enterprise()
      else -> LobbyServerConfiguration.Public(
        LobbyServerConfiguration.LobbyUrlState(properties.getValue(LOBBY_URL_KEY) ?: DEFAULT_LOBBY_URL, isEditable = true))
    }
  }

  companion object {
    const val DEFAULT_LOBBY_URL = "https://lobby.example.com"
    private const val LOBBY_MODE_KEY = "cwm.lobby.mode"
    private const val DISABLED_MODE = "disabled"
    private const val ENTERPRISE_MODE = "enterprise"
    private const val LOBBY_URL_KEY = "cwm.lobby.url"
  }
}
