package com.beldarex.mesh.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.beldarex.mesh.audio.AudioMetadata
import com.beldarex.mesh.channels.DiscoveredChannel
import com.beldarex.mesh.contacts.SafetyNumber
import com.beldarex.mesh.data.ChannelEntity
import com.beldarex.mesh.data.ChannelMemberEntity
import com.beldarex.mesh.data.ContactEntity
import com.beldarex.mesh.data.MessageEntity
import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.di.MeshServiceHolder
import com.beldarex.mesh.discovery.LanService
import com.beldarex.mesh.discovery.WifiScanOutcome
import com.beldarex.mesh.identity.NodeIdentity
import com.beldarex.mesh.identity.NodeIdentityProvider
import com.beldarex.mesh.model.ContactStatus
import com.beldarex.mesh.model.Peer
import com.beldarex.mesh.model.TransportType
import com.beldarex.mesh.moderation.ReportReason
import com.beldarex.mesh.pairing.PairingCode
import com.beldarex.mesh.resilience.TransportHealth
import com.beldarex.mesh.retention.RetentionWindow
import com.beldarex.mesh.routing.MessageRouter
import com.beldarex.mesh.search.SearchQuery
import com.beldarex.mesh.transport.RadioPreference
import com.beldarex.mesh.transport.ScanStatus
import com.beldarex.mesh.transport.StrategyPreferences
import com.beldarex.mesh.transport.TransportStrategy
import com.beldarex.mesh.ui.ConversationSummaries
import com.beldarex.mesh.ui.ConversationSummary
import com.beldarex.mesh.ui.MeshDiagnostics
import com.beldarex.mesh.voice.CallState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * View model over the [AppContainer].
 *
 * While the container is absent every observable exposed here falls back to an empty / sensible default,
 * so the UI can collect these [StateFlow]s unconditionally and simply renders nothing until the mesh
 * comes up.
 */
class MeshViewModel(application: Application) : AndroidViewModel(application) {

    /** The dependency container, or null while the mesh service is not running. */
    private val container: AppContainer?
        get() = MeshServiceHolder.appContainer

    /**
     * This node's identity. When the container is running it is the container's identity; before that it
     * is read straight from [NodeIdentityProvider] so the UI can always show its peerId.
     */
    val localIdentity: StateFlow<NodeIdentity> =
        containerFlow(NodeIdentityProvider(application).identity) { it.identity }

    /** Router, or null while the mesh is down. */
    internal val router: MessageRouter?
        get() = container?.messageRouter

    /**
     * Projects a flow out of the container, re-anchoring whenever the service connects or disconnects.
     * While no container is available it falls back to [initial] so the UI always has a value to render.
     * [pick] maps a running container to a flow.
     */
    private fun <T> containerFlow(
        initial: T,
        pick: (AppContainer) -> Flow<T>,
    ): StateFlow<T> =
        MeshServiceHolder.isConnected
            .flatMapLatest { MeshServiceHolder.appContainer?.let(pick) ?: flowOf(initial) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, initial)

    // -- Mesh state --------------------------------------------------------------------------------

    val peers: StateFlow<Map<String, Peer>> = containerFlow(emptyMap()) { it.transportManager.peers }

    /**
     * This is the holder's own flow. containerFlow switches between container flows and defaults
     * whenever it changes.
     */
    val isConnected: StateFlow<Boolean> = MeshServiceHolder.isConnected

    // -- Diagnostics -------------------------------------------------------------------------------

    /** Per-transport health, or empty while the mesh is down. */
    val transportHealth: StateFlow<Map<TransportType, TransportHealth>> =
        containerFlow(emptyMap()) { it.transportManager.health }

    // -- Transport choice ----------------------------------------------------------------------------

    /** The user's radio preference; the default state while mesh is down. */
    val radioPreference: StateFlow<RadioPreference> =
        containerFlow(RadioPreference.DEFAULT) { it.radioPreferenceStore.preference }

    // -- Strategy & calls ----------------------------------------------------------------------------

    /** The active transport strategy. */
    val transportStrategy: StateFlow<TransportStrategy> =
        containerFlow(StrategyPreferences.DEFAULT) { it.strategyPreferences.strategy }

    /** Voice-call state, or the idle default while mesh is down. */
    val callState: StateFlow<CallState> =
        containerFlow(CallState()) { it.voiceCallManager.state }

    /** True while the Wi-Fi Direct fallback is active. */
    val wifiFallbackActive: StateFlow<Boolean> =
        containerFlow(false) { it.transportManager.wifiFallbackActive }

    /** Whether the transport manager reports this node as stranded. */
    val isStranded: StateFlow<Boolean> = containerFlow(false) { it.transportManager.isStranded }

    /** True while the phone is sharing its connection (tethering/hotspot). */
    val sharingActive: StateFlow<Boolean> =
        containerFlow(false) { it.transportManager.sharingActive }

    /** The radios BeldaRex can actually use right now on this device, settings included. */
    val activeRadios: StateFlow<List<TransportType>> =
        containerFlow(emptyList()) { container ->
            val available = container.transportManager.availableTransports()
            // combine over an empty list of flows emits nothing, so without this branch the list
            // would stay at its initial value instead of emitting an empty one.
            if (available.isEmpty()) flowOf(emptyList()) else
                combine(
                    available.map { protocol ->
                        protocol.isAvailable.map { ok -> if (ok) protocol.type else null }
                    },
                ) { types -> types.filterNotNull() }
        }

    /** Latest scan outcome. */
    val scanStatus: StateFlow<ScanStatus> =
        containerFlow(ScanStatus()) { it.transportManager.scanStatus }

    /** Live per-peer BLE signal strength. */
    val bleSignal: StateFlow<Map<String, Int>> =
        containerFlow(emptyMap()) { it.transportManager.bleSignal }

    // -- Hop / relay stats ----------------------------------------------------------------------------

    /** Hop reach and relay count, derived from the persisted message table. */
    val hopStats: StateFlow<HopStats> =
        containerFlow(HopStats()) { container ->
            val dao = container.database.messageDao()
            combine(dao.observeMaxHopCount(), dao.observeRelayedCount()) { maxHop, relayed ->
                HopStats(maxHop ?: 0, relayed)
            }
        }

    // -- Combined diagnostics ---------------------------------------------------------------------------

    /**
     * The combined diagnostics snapshot. Rebuilt reactively from transport health, the active radios,
     * scan status, connected peers and hop/relay stats.
     */
    val diagnostics: StateFlow<MeshDiagnostics> = run {
        // The same all-zero snapshot while the mesh is down and before the first combined emission.
        val initial = MeshDiagnostics.build(emptyMap(), emptyList(), false, 0, 0, 0, 0)
        containerFlow(initial) { container ->
            val manager = container.transportManager
            // The sources are merged in stages. Each stage emits only after every one of its
            // inputs has emitted at least once, so nothing is built until health, radios, scan
            // status, peers and hop stats have all produced a value.
            val healthAndRadios = combine(manager.health, activeRadios) { health, radios -> health to radios }
            val withScan = combine(healthAndRadios, manager.scanStatus) { (health, radios), scan ->
                Triple(health, radios, scan.isScanning)
            }
            // linkedPeerCount is read from the current linkedPeers value whenever a stage input
            // changes. A change to linkedPeers alone does not rebuild the snapshot.
            val withPeers = combine(withScan, manager.peers) { (health, radios, scanning), peerMap ->
                DiagParts(
                    health = health.mapKeys { it.key.name },
                    radios = radios.map { it.name },
                    scanning = scanning,
                    peerCount = peerMap.size,
                    linkedPeerCount = manager.linkedPeers.value.size,
                )
            }
            // Both counts fall back to 0 because HopStats maps null DAO results to 0.
            combine(withPeers, hopStats) { parts, hops ->
                MeshDiagnostics.build(
                    parts.health,
                    parts.radios,
                    parts.scanning,
                    parts.peerCount,
                    parts.linkedPeerCount,
                    hops.maxHopsSeen,
                    hops.relayedMessages,
                )
            }
        }
    }

    // -- Contacts / connect ----------------------------------------------------------------------------

    /** Every known contact. Empty while mesh is down. */
    val contacts: StateFlow<List<ContactEntity>> =
        containerFlow(emptyList()) { it.database.contactDao().observeAll() }

    /** Pending incoming connection requests awaiting the user's decision. */
    val incomingRequests: StateFlow<List<ContactEntity>> =
        containerFlow(emptyList()) { it.database.contactDao().observeByStatus("PENDING_INCOMING") }

    /** Connected contacts. */
    val acceptedContacts: StateFlow<List<ContactEntity>> =
        containerFlow(emptyList()) { it.database.contactDao().observeByStatus("ACCEPTED") }

    /** Peers with a live transport-layer link. */
    val linkedPeers: StateFlow<Set<String>> =
        containerFlow(emptySet()) { it.transportManager.linkedPeers }

    /** One-shot feedback about a Connect attempt, or null. */
    private val _connectFeedback = MutableStateFlow<String?>(null)
    val connectFeedback: StateFlow<String?> = _connectFeedback

    /** The peer whose manual connection is being verified, non-null while "Connecting…" shows. */
    private val _verifyingPeer = MutableStateFlow<String?>(null)
    val verifyingPeer: StateFlow<String?> = _verifyingPeer

    /**
     * The job watching the current connect attempt, or null when no attempt has started.
     */
    private var connectWatch: Job? = null

    /** Blocked contacts. */
    val blockedContacts: StateFlow<List<ContactEntity>> =
        containerFlow(emptyList()) { it.database.contactDao().observeByStatus("BLOCKED") }

    // -- Navigation state (pure UI) --------------------------------------------------------------------

    /** The channel currently open inside the channels tab, or null while showing the channel list. */
    private val _activeChannel = MutableStateFlow<ChannelEntity?>(null)
    val activeChannel: StateFlow<ChannelEntity?> = _activeChannel

    /** Contacts currently typing toward us. */
    val typingPeers: StateFlow<Set<String>> =
        containerFlow(emptySet()) { it.chatSignals.typingPeers }

    /** How long locally saved chat data is kept. */
    val retentionWindow: StateFlow<RetentionWindow> =
        containerFlow(RetentionWindow.DEFAULT) { it.retentionPreferences.window }

    /**
     * Devices found on the same Wi-Fi network via mDNS. This works without Location — unlike scanning
     * for Wi-Fi access-point names.
     */
    val lanServices: StateFlow<List<LanService>> =
        containerFlow(emptyList()) { it.lanDiscovery.services }

    val isLanScanning: StateFlow<Boolean> =
        containerFlow(false) { it.lanDiscovery.isScanning }

    /** Wi-Fi access-point scan results, or the reason a scan could not run. */
    private val _wifiScanState = MutableStateFlow<WifiScanUiState>(WifiScanUiState.Idle)
    val wifiScanState: StateFlow<WifiScanUiState> = _wifiScanState

    /** Bumps when our profile picture changes, so Settings re-reads the portrait file. */
    private val _profileVersion = MutableStateFlow(0)
    val profileVersion: StateFlow<Int> = _profileVersion

    /** Channel advertisements this node has heard from nearby peers. */
    val discoveredChannels: StateFlow<List<DiscoveredChannel>> =
        containerFlow(emptyList()) { it.channelManager.discovered }

    // -- Inbox --------------------------------------------------------------------------------------

    /** Every 1:1 and channel conversation, for the chats list. */
    val inbox: StateFlow<List<ConversationSummary>> = run {
        // The peer id is read once here and used for every later rebuild of the inbox.
        val me = localIdentity.value.peerId
        containerFlow(emptyList()) { container ->
            combine(container.database.messageDao().observeAll(), container.inboxPreferences.opened) { all, opened ->
                summarizeInbox(all, opened, me)
            }
        }
    }

    /** Unread-count total, for the app-wide badge. */
    val totalUnread: StateFlow<Int> = inbox
        .map { list -> list.sumOf { it.unread } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // -- Actions -----------------------------------------------------------------------------------

    fun setRadioPreference(preference: RadioPreference) {
        // No-op while the mesh is down.
        container?.setRadioPreference(preference)
    }

    /** Switches the radio preference to BOTH so the Wi-Fi Direct fallback is enabled. */
    fun enableWifiDirect() {
        container?.setRadioPreference(RadioPreference.BOTH)
    }

    /** Persists the active transport strategy. No-op while mesh is down. */
    fun setTransportStrategy(strategy: TransportStrategy) {
        container?.setStrategy(strategy)
    }

    // -- Call actions ------------------------------------------------------------------------------

    /** True if a call to [peerId] is currently allowed. */
    fun canCallPeer(peerId: String): Boolean =
        container?.voiceCallManager?.canCall(peerId) ?: false

    /** Starts a call to [peerId]. Returns false when the call could not be started. */
    fun startCall(peerId: String): Boolean = container?.voiceCallManager?.startCall(peerId) ?: false

    /**
     * Calls like this one return null while the mesh is down, which means the action was dropped.
     */
    fun acceptCall(): Unit? = container?.voiceCallManager?.acceptCall()

    fun rejectCall(): Unit? = container?.voiceCallManager?.rejectCall()

    fun endCall(): Unit? = container?.voiceCallManager?.endCall()

    fun toggleCallMute(): Unit? = container?.voiceCallManager?.toggleMute()

    fun toggleCallSpeaker(): Unit? = container?.voiceCallManager?.toggleSpeaker()

    fun clearCall(): Unit? = container?.voiceCallManager?.clear()

    /** The live contact status of [peerId]; a flow of null while mesh is down. */
    fun contactStatus(peerId: String): StateFlow<ContactStatus?> =
        containerFlow(null) { ContactStatusMapFlow(it.database.contactDao().observe(peerId), this) }

    /** Scans for nearby devices to connect to. */
    fun scanForDevices() {
        container?.transportManager?.scanForDevices()
    }

    /** Cancels the running connect watch and clears any prior connect-attempt feedback. */
    fun clearConnectFeedback() {
        // Cancelled first, so a running watch can't write feedback after it has been cleared.
        connectWatch?.cancel()
        _verifyingPeer.value = null
        _connectFeedback.value = null
    }

    /**
     * Connects to a nearby [peerId] over the first radio that carries them, then keeps watching until a
     * link exists or [CONNECT_WATCH_MS] has passed. A non-null return from `connectToPeer` is an
     * initiation, not proof of a usable session.
     */
    fun connectToPeer(peerId: String, displayName: String? = null) {
        val manager = container?.transportManager
        // Falls back to the first 8 characters of the id, or the whole id if it is shorter.
        val name = displayName?.takeIf { it.isNotBlank() } ?: peerId.take(8)
        if (manager == null) {
            _connectFeedback.value = "Mesh service is not running."
            return
        }

        // Cancels the watch from an earlier attempt so it can't overwrite the feedback for this
        // one.
        connectWatch?.cancel()
        // Snapshot taken before connecting, so that any peer linked after this point counts as
        // new.
        val linkedBefore = manager.linkedPeers.value
        val carrier = manager.connectToPeer(peerId)
        // Null means no radio could start the attempt. The message depends on whether connection
        // sharing is on.
        if (carrier == null) {
            _connectFeedback.value =
                if (manager.sharingActive.value) {
                    "Can't reach $name right now — this phone is sharing its connection (hotspot/tethering) " +
                        "and Android won't run Wi-Fi Direct at the same time. Turn off sharing and try again."
                } else {
                    "Couldn't start a connection to $name. Check that Bluetooth or Wi-Fi is on."
                }
            return
        }

        // Set before the watch starts, so "Connecting…" shows as soon as the attempt begins.
        _verifyingPeer.value = peerId
        _connectFeedback.value = if (carrier == TransportType.WIFI_DIRECT) {
            "Connecting to $name over Wi-Fi Direct. Accept the Wi-Fi Direct invitation on the other phone."
        } else {
            "Connecting to $name over Bluetooth…"
        }

        // At most one watch runs at a time; clearConnectFeedback and a new connectToPeer both
        // cancel it.
        connectWatch = viewModelScope.launch {
            // Only this block's own timeout gives null. An outer cancel throws instead, so the
            // lines below don't run and the feedback is left to the canceller.
            val outcome = withTimeoutOrNull(CONNECT_WATCH_MS) {
                // Settles on the peer, or any newly linked peer, showing up linked, or on a connect
                // failure reported for it.
                ConnectToPeerOutcome(manager, linkedBefore, peerId)(this)
            } ?: ConnectOutcome.Failed("no link after ${CONNECT_WATCH_MS / 1000} seconds")
            // Cleared before the final message is written, so "Connecting…" ends at the same
            // moment the result appears.
            _verifyingPeer.value = null
            _connectFeedback.value = when (outcome) {
                ConnectOutcome.Linked ->
                    "Connected to $name. It now appears under Public mesh; send an invite to chat."
                is ConnectOutcome.Failed ->
                    "Couldn't verify $name: ${outcome.reason}. If it is a phone, it needs BeldaRex open and the " +
                        "Wi-Fi Direct invitation accepted; printers and TVs never verify."
            }
        }
    }

    /**
     * Result of one connect watch: a link appeared, or a connect failure or the time limit came first.
     */
    sealed interface ConnectOutcome {
        data object Linked : ConnectOutcome
        data class Failed(val reason: String) : ConnectOutcome
    }

    /** Sends an invite to [peerId]. */
    fun invitePeer(peerId: String, name: String?) {
        container?.contactManager?.invite(peerId, name)
    }

    /** Accepts an incoming invite from [peerId]. */
    fun acceptContact(peerId: String) {
        container?.contactManager?.accept(peerId)
    }

    /** Declines an incoming invite from [peerId]. */
    fun declineContact(peerId: String) {
        container?.contactManager?.decline(peerId)
    }

    /** Blocks [peerId]. */
    fun blockContact(peerId: String, name: String?) {
        container?.contactManager?.block(peerId, name)
    }

    fun unblockContact(peerId: String) {
        container?.contactManager?.unblock(peerId)
    }

    fun unfriendContact(peerId: String) {
        container?.contactManager?.unfriend(peerId)
    }

    /**
     * Files a report about [peerId], optionally including recent messages, and blocks them first if
     * [alsoBlock]. [onResult] receives whether filing succeeded.
     */
    fun reportUser(
        peerId: String,
        name: String,
        reason: ReportReason,
        details: String,
        includeMessages: Boolean,
        alsoBlock: Boolean,
        onResult: (Boolean) -> Unit,
    ) {
        // The container is captured once, so blocking and filing both use the same instance. While
        // the mesh is down onResult is never called.
        val container = container ?: return
        val me = localIdentity.value.peerId

        // Blocking happens synchronously, before the report is filed, and it does not depend on
        // whether filing succeeds.
        if (alsoBlock) container.contactManager.block(peerId, name)

        viewModelScope.launch {
            // me is read before the launch, so the report carries the identity current when it was
            // requested.
            reportUser(includeMessages, container, me, peerId, name, reason, details, onResult)
        }
    }

    /** Sets the local user's display name. */
    fun setDisplayName(name: String) {
        // Blank names are ignored; others are stored trimmed, e.g. "  Ann " is stored as "Ann".
        if (name.isNotBlank()) container?.setDisplayName(name.trim())
    }

    /** Sends a private message to [recipientId]. No-op while mesh is down. */
    fun sendPrivate(recipientId: String, body: String, replyToId: String? = null, replyPreview: String? = null) {
        // The router is captured before launching, so the send uses the router present at call
        // time.
        val router = router ?: return
        viewModelScope.launch { router.sendMessage(recipientId, null, body, replyToId = replyToId, replyPreview = replyPreview) }
    }

    fun sendReaction(messageId: String, emoji: String, peerId: String?, channelId: String?) {
        container?.chatSignals?.sendReaction(messageId, emoji, peerId, channelId)
    }

    /** The safety number both devices of a private chat should derive. */
    fun safetyNumberFor(peerId: String): String = SafetyNumber.of(localIdentity.value.peerId, peerId)

    fun setContactVerified(peerId: String, verified: Boolean) {
        // The DAO is captured before launching; while the mesh is down the flag is not changed.
        val dao = container?.database?.contactDao() ?: return
        viewModelScope.launch { dao.setVerified(peerId, verified, System.currentTimeMillis()) }
    }

    fun markConversationRead(peerId: String) {
        val signals = container?.chatSignals ?: return
        viewModelScope.launch { signals.markConversationRead(peerId) }
    }

    fun notifyTyping(peerId: String) {
        container?.chatSignals?.onLocalTyping(peerId)
    }

    /** Stores the retention window and applies it to the saved data. */
    fun setRetentionWindow(window: RetentionWindow) {
        val container = container ?: return
        // The window is stored first, then retention runs asynchronously.
        container.retentionPreferences.set(window)
        viewModelScope.launch { container.sweepRetentionNow() }
    }

    /** Full-text search over saved messages; empty when the query is unusable or mesh is down. */
    suspend fun searchMessages(query: String): List<MessageEntity> {
        val dao = container?.database?.messageDao() ?: return emptyList()
        // Unusable queries return empty without touching the DAO.
        if (!SearchQuery.isUsable(query)) return emptyList()
        // The query is escaped before it reaches the full-text search, and at most 200 matches are
        // returned.
        return dao.search(SearchQuery.escape(query), SearchQuery.DEFAULT_LIMIT)
    }

    // -- Message deletion -------------------------------------------------------------------------

    fun deleteMessage(messageId: String) {
        val container = container ?: return
        viewModelScope.launch { deleteMessage(container, messageId) }
    }

    /**
     * While the mesh is down onResult is never called.
     */
    fun deleteMessageForEveryone(messageId: String, onResult: (Boolean) -> Unit = {}) {
        val router = router ?: return
        viewModelScope.launch { onResult(router.deleteForEveryone(messageId)) }
    }

    fun clearConversation(peerId: String) {
        val container = container ?: return
        viewModelScope.launch { clearConversation(container, this@MeshViewModel, peerId) }
    }

    fun clearChannel(channelId: String) {
        val container = container ?: return
        viewModelScope.launch { clearChannel(container, channelId) }
    }

    fun deleteAllLocalData() {
        val container = container ?: return
        viewModelScope.launch { deleteAllLocalData(container) }
    }

    // -- Attachments -----------------------------------------------------------------------------------

    /** Sends an attachment to one contact. */
    fun sendAttachment(recipientId: String, uri: Uri) {
        val container = MeshServiceHolder.appContainer ?: return
        val store = container.attachmentStore
        viewModelScope.launch { reportAttachmentOutcome(store.send(uri, getApplication(), recipientId)) }
    }

    /** Sends a voice note to one contact. */
    fun sendVoiceNote(recipientId: String, recording: File) {
        // While the mesh is down nothing is sent.
        val router = router ?: return
        viewModelScope.launch {
            val bytes = withContext(Dispatchers.IO) { recording.readBytes() }
            val duration = AudioMetadata.durationMs(recording.absolutePath)
            router.sendAttachment(recipientId, recording.name, "audio/mp4", bytes, recording.absolutePath, duration)
                ?.let { (_, outcome) -> reportAttachmentOutcome(outcome) }
        }
    }

    /** Cancels one transfer. */
    fun cancelAttachment(transferId: String) {
        container?.attachmentTransferManager?.cancel(transferId)
    }

    /** Shows a toast when an attachment send was refused by the link. */
    internal fun reportAttachmentOutcome(outcome: MessageRouter.AttachmentOutcome) {
        val app = getApplication<Application>()
        // Only Failed shows a toast; every other outcome is silent.
        if (outcome == MessageRouter.AttachmentOutcome.Failed) {
            Toast.makeText(
                app,
                "Couldn't send the file — the link refused it. Try again.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    // -- Profile picture ----------------------------------------------------------------------------

    /** Sets the profile picture from a picked URI and shares a small copy with contacts. */
    fun setProfilePicture(uri: Uri) {
        val container = MeshServiceHolder.appContainer ?: return
        // Stops here when the picture could not be set, so the version is not bumped and nothing
        // is broadcast.
        if (!container.profileStore.setAvatarFromUri(uri)) return
        // Bumped only after the file has changed, so Settings re-reads the new portrait.
        _profileVersion.value += 1
        // Contacts are sent the picture only when a shareable copy can be read.
        container.profileStore.readShareAvatar()
            ?.let { container.contactManager.broadcastProfileImage(it) }
    }

    fun clearProfilePicture() {
        val container = MeshServiceHolder.appContainer ?: return
        container.profileStore.clear()
        // Bumped every time, since clearing always changes what Settings shows.
        _profileVersion.value += 1
    }

    /** Rotates the profile picture; bumps [profileVersion] when it changed. */
    fun rotateProfilePicture(clockwise: Boolean) {
        val container = MeshServiceHolder.appContainer ?: return
        // Bumped only when rotate reports a change.
        if (container.profileStore.rotate(clockwise)) _profileVersion.value += 1
    }

    /** The local portrait, or null — used to show our own avatar in the header and Settings. */
    fun localPortraitPath(): String? =
        MeshServiceHolder.appContainer?.profileStore
            ?.takeIf { it.hasAvatar() && it.portraitFile.exists() }
            ?.portraitFile?.absolutePath

    /** The full source photo path, or null. */
    fun localFullPhotoPath(): String? =
        MeshServiceHolder.appContainer?.profileStore
            ?.takeIf { it.hasAvatar() && it.sourcePhotoFile.exists() }
            ?.sourcePhotoFile?.absolutePath

    /** Starts scanning for BeldaRex devices on the same Wi-Fi network. */
    fun discoverLanDevices() {
        container?.lanDiscovery?.start()
    }

    fun stopLanDiscovery() {
        container?.lanDiscovery?.stop()
    }

    /**
     * Scans for Wi-Fi access points and names them. Strictly optional; needs Location permission, and
     * Android throttles how often this may run.
     */
    fun scanWifiNetworks() {
        val scanner = container?.wifiLanScanner
        // Without a container the state goes straight to a message and never passes through
        // Scanning.
        if (scanner == null) {
            _wifiScanState.value = WifiScanUiState.Message("Wi-Fi scanning unavailable")
            return
        }
        _wifiScanState.value = WifiScanUiState.Scanning
        when (val scanOutcome = scanner.scan()) {
            is WifiScanOutcome.Success ->
                _wifiScanState.value = WifiScanUiState.Results(scanOutcome.networks)
            WifiScanOutcome.Throttled ->
                _wifiScanState.value = WifiScanUiState.Message(
                    "Android limits Wi-Fi scans (a few per 2 minutes). Try again shortly.",
                )
            WifiScanOutcome.PermissionRequired ->
                _wifiScanState.value = WifiScanUiState.Message(
                    "Naming Wi-Fi networks needs Location permission. mDNS device discovery above works without it.",
                )
            // This case gets its own UI state instead of a text message.
            WifiScanOutcome.ApproximateOnlyLocation ->
                _wifiScanState.value = WifiScanUiState.NeedsPreciseLocation
            WifiScanOutcome.LocationDisabled ->
                _wifiScanState.value = WifiScanUiState.Message(
                    "Turn on Location services to read Wi-Fi network names.",
                )
            WifiScanOutcome.Unsupported ->
                _wifiScanState.value = WifiScanUiState.Message(
                    "This device does not support Wi-Fi scanning.",
                )
            is WifiScanOutcome.Failed ->
                _wifiScanState.value = WifiScanUiState.Message(scanOutcome.message)
        }
    }

    /** The local avatar path, or null; used to show our own avatar. */
    fun localAvatarPath(): String? =
        MeshServiceHolder.appContainer?.profileStore
            ?.takeIf { it.hasAvatar() }
            ?.localAvatarFile?.absolutePath

    // -- Pairing -----------------------------------------------------------------------------------

    /** Our own pairing payload. */
    fun myPairingCode(): String =
        PairingCode.encode(localIdentity.value.peerId, localIdentity.value.displayName)

    /**
     * Parses a scanned pairing code and invites its peer. Returns the peer's id, or null when the code is
     * invalid or is our own.
     */
    fun pairWith(scannedText: String): String? {
        val payload = PairingCode.parse(scannedText) ?: return null
        // Our own code is rejected, so we never invite ourselves.
        if (payload.peerId == localIdentity.value.peerId) return null
        // The peer id is returned even while the mesh is down, when no invite is sent.
        container?.contactManager?.invite(payload.peerId, payload.displayName)
        return payload.peerId
    }

    // -- Channels ----------------------------------------------------------------------------------

    fun sendToChannel(channelId: String, body: String, replyToId: String? = null, replyPreview: String? = null) {
        val router = router ?: return
        viewModelScope.launch { router.sendMessage(null, channelId, body, replyToId = replyToId, replyPreview = replyPreview) }
    }

    fun createChannel(name: String, password: String?) {
        val container = MeshServiceHolder.appContainer ?: return
        viewModelScope.launch { createChannel(container, name, password) }
    }

    /**
     * While the mesh is down onResult is never called.
     */
    fun joinChannel(channel: DiscoveredChannel, password: String?, onResult: (Boolean) -> Unit) {
        val container = MeshServiceHolder.appContainer ?: return
        viewModelScope.launch { onResult(container.channelManager.join(channel, password)) }
    }

    fun leaveChannel(channelId: String) {
        val container = MeshServiceHolder.appContainer ?: return
        viewModelScope.launch { container.channelManager.leave(channelId) }
    }

    /**
     * Null while the mesh is down, otherwise a live DAO flow.
     */
    fun channelMembers(channelId: String): Flow<List<ChannelMemberEntity>>? =
        container?.database?.channelMemberDao()?.observe(channelId)

    /** Whether this node owns [channelId]; starts false and updates once the lookup finishes. */
    fun isChannelOwner(channelId: String): StateFlow<Boolean> {
        // Starts false and is updated once the lookup finishes. Without a container it stays
        // false.
        val container = MeshServiceHolder.appContainer
        val result = MutableStateFlow(false)
        if (container == null) return result
        viewModelScope.launch { result.value = container.channelManager.isOwner(channelId) }
        return result
    }

    fun removeChannelMember(channelId: String, peerId: String) {
        val container = MeshServiceHolder.appContainer ?: return
        viewModelScope.launch { container.channelManager.removeMember(channelId, peerId) }
    }

    fun setActiveChannel(channel: ChannelEntity?) {
        _activeChannel.value = channel
    }

    /** Messages between this node and [peerId], or null while mesh is down. */
    fun conversation(peerId: String): Flow<List<MessageEntity>>? =
        router?.let {
            // Also null whenever there is no router, even if the database is available.
            container?.database?.messageDao()?.observeConversation(localIdentity.value.peerId, peerId)
        }

    fun channels(): Flow<List<ChannelEntity>>? =
        container?.database?.channelDao()?.observeAll()

    fun channelMessages(channelId: String): Flow<List<MessageEntity>>? =
        container?.database?.messageDao()?.observeChannel(channelId)

    fun markInboxOpened(key: String) {
        container?.inboxPreferences?.markOpened(key)
    }

    fun conversationKey(peerId: String?, channelId: String?): String =
        ConversationSummaries.keyFor("", channelId, localIdentity.value.peerId, peerId)

    /** True if the router allows chatting with [peerId]; false on any failure or while mesh is down. */
    fun canChatWith(peerId: String): Boolean =
        runCatching {
            // Blocks the calling thread until the router answers. Any exception, and a missing
            // router, both give false.
            runBlocking { router?.canChatWith(peerId) ?: false }
        }.getOrDefault(false)

    companion object {
        // How long connectToPeer waits for a link before reporting failure: 45 seconds.
        const val CONNECT_WATCH_MS = 45_000L

        val SUPPORTED_TRANSPORTS: List<TransportType> = TransportType.PREFERENCE

        /** Opens a stored attachment with whatever app handles its type. */
        fun openAttachment(context: Context, path: String, mime: String?) {
            val file = File(path)
            if (!file.exists()) return
            // The authority must match the FileProvider declared for "<package>.fileprovider", and
            // the file must sit under one of that provider's paths.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime ?: "*/*")
                // Without this grant the receiving app can't read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // When no app can handle the intent, startActivity throws. The failure is swallowed,
            // so nothing opens.
            runCatching { context.startActivity(Intent.createChooser(intent, "Open with")) }
        }
    }

    /**
     * Intermediate result of the staged diagnostics combine. Health keys and radios are enum
     * names, as MeshDiagnostics.build takes them.
     */
    internal data class DiagParts(
        val health: Map<String, TransportHealth>,
        val radios: List<String>,
        val scanning: Boolean,
        val peerCount: Int,
        val linkedPeerCount: Int,
    )
}
