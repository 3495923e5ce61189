package com.beldarex.mesh.di

import android.content.Context
import android.util.Log
import com.beldarex.mesh.attachments.AttachmentStore
import com.beldarex.mesh.attachments.AttachmentTransferManager
import com.beldarex.mesh.audio.MeshSounds
import com.beldarex.mesh.battery.BatteryOptimizer
import com.beldarex.mesh.battery.DutyCycleController
import com.beldarex.mesh.channels.ChannelManager
import com.beldarex.mesh.contacts.ContactManager
import com.beldarex.mesh.crypto.IdentityStore
import com.beldarex.mesh.data.MeshDatabase
import com.beldarex.mesh.data.MessageEntity
import com.beldarex.mesh.discovery.LanDiscovery
import com.beldarex.mesh.discovery.TetheringStateMonitor
import com.beldarex.mesh.discovery.WifiLanScanner
import com.beldarex.mesh.identity.NodeIdentity
import com.beldarex.mesh.identity.NodeIdentityProvider
import com.beldarex.mesh.model.Peer
import com.beldarex.mesh.model.TransportType
import com.beldarex.mesh.moderation.ReportOutbox
import com.beldarex.mesh.profile.ProfileStore
import com.beldarex.mesh.retention.RetentionPreferences
import com.beldarex.mesh.retention.RetentionSweeper
import com.beldarex.mesh.routing.MeshRoutingEngine
import com.beldarex.mesh.routing.MessageRouter
import com.beldarex.mesh.routing.PacketOriginator
import com.beldarex.mesh.signals.ChatSignals
import com.beldarex.mesh.transport.RadioPreference
import com.beldarex.mesh.transport.RadioPreferenceStore
import com.beldarex.mesh.transport.StrategyPreferences
import com.beldarex.mesh.transport.TransportManager
import com.beldarex.mesh.transport.TransportStrategy
import com.beldarex.mesh.transport.ble.BluetoothMeshService
import com.beldarex.mesh.transport.wifiaware.WifiAwareTransport
import com.beldarex.mesh.transport.wifidirect.WiFiDirectTransport
import com.beldarex.mesh.ui.InboxPreferences
import com.beldarex.mesh.voice.VoiceCallManager
import com.beldarex.mesh.voice.VoiceLink
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppContainer(private val context: Context) {

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, and the handler logs
     * exceptions that escape launch so they do not crash the process.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e ->
        Log.e("AppContainer", "Unhandled coroutine error", e)
    })

    val database: MeshDatabase by lazy { MeshDatabase.get(context) }

    val identityStore: IdentityStore by lazy { IdentityStore(context) }
    val identityProvider: NodeIdentityProvider by lazy {
        NodeIdentityProvider(context, identityStore)
    }
    val batteryOptimizer: BatteryOptimizer by lazy { BatteryOptimizer(context) }
    val radioPreferenceStore: RadioPreferenceStore by lazy { RadioPreferenceStore(context) }
    val strategyPreferences: StrategyPreferences by lazy { StrategyPreferences(context) }
    val sounds: MeshSounds by lazy { MeshSounds(context) }

    /**
     * This initializer runs when the container is built, so it forces identityProvider and
     * identityStore into existence right away. Their lazy declarations above it are already set up
     * at that point.
     */
    private val _identity = MutableStateFlow(identityProvider.identity)
    val identity: StateFlow<NodeIdentity> = _identity.asStateFlow()

    val bluetoothTransport: BluetoothMeshService by lazy {
        BluetoothMeshService(context, identityProvider, appScope)
    }
    val wifiDirectTransport: WiFiDirectTransport by lazy {
        Integer.getInteger(WIFI_DIRECT_PORT_PROPERTY)
            ?.let { port -> WiFiDirectTransport(context, identityProvider, appScope, port) }
            ?: WiFiDirectTransport(context, identityProvider, appScope)
    }
    val wifiAwareTransport: WifiAwareTransport by lazy {
        WifiAwareTransport(context, identityProvider, appScope)
    }

    val transportManager: TransportManager by lazy {
        TransportManager(
            transports = listOf(bluetoothTransport, wifiDirectTransport, wifiAwareTransport),
            scanScope = appScope,
        )
    }

    val routingEngine: MeshRoutingEngine by lazy {
        // The peer id is read once and captured here and in every manager below. A later identity
        // change does not reach them; only the display name flows through _identity lambdas.
        MeshRoutingEngine(localPeerId = identityProvider.identity.peerId)
    }

    val contactManager: ContactManager by lazy {
        ContactManager(
            scope = appScope,
            contactDao = database.contactDao(),
            transportManager = transportManager,
            routingEngine = routingEngine,
            localPeerId = identityProvider.identity.peerId,
            localDisplayName = { _identity.value.displayName },
            signingPrivateKey = identityStore.signingKeyPair.privateKey,
            noisePublicKey = identityStore.noiseKeyPair.publicKey,
        ).apply {
            // profileStore is declared below but is lazy. It is first touched when an avatar
            // arrives, not when the contact manager is built.
            setOnAvatarReceived { peerId, bytes ->
                // The stored picture's path goes on the contact, where the app shows it from.
                profileStore.setReceivedAvatar(peerId, bytes)?.let { path ->
                    appScope.launch { database.contactDao().setAvatarPath(peerId, path) }
                }
            }
        }
    }

    val profileStore: ProfileStore by lazy { ProfileStore(context) }

    val reportOutbox: ReportOutbox by lazy {
        ReportOutbox(context, appScope, identityStore.signingKeyPair.privateKey)
    }

    val lanDiscovery: LanDiscovery by lazy { LanDiscovery(context) }

    /** Detects an active hotspot/tethering session. */
    private val tetheringMonitor: TetheringStateMonitor by lazy { TetheringStateMonitor(context) }

    val wifiLanScanner: WifiLanScanner by lazy { WifiLanScanner(context) }

    val attachmentStore: AttachmentStore by lazy { AttachmentStore(context) { messageRouter } }

    val retentionPreferences: RetentionPreferences by lazy { RetentionPreferences(context) }

    val inboxPreferences: InboxPreferences by lazy { InboxPreferences.get(context) }

    /** Purges expired disappearing messages and deletes their attachment files. */
    private val retentionSweeper: RetentionSweeper by lazy {
        RetentionSweeper(
            scope = appScope,
            messageDao = database.messageDao(),
            window = { retentionPreferences.window.value },
            beforeDelete = { rows -> deleteAttachmentFiles(rows) },
        )
    }

    val attachmentTransferManager: AttachmentTransferManager by lazy {
        AttachmentTransferManager(
            scope = appScope,
            transportManager = transportManager,
            routingEngine = routingEngine,
            messageDao = database.messageDao(),
            store = attachmentStore,
            localPeerId = identityProvider.identity.peerId,
            localSigningKey = identityStore.signingKeyPair.privateKey,
            recipientKey = { peerId -> contactManager.encryptionKeyFor(peerId) },
            localEncryptionPrivateKey = identityStore.noiseKeyPair.privateKey,
            requestFastLink = { peerId -> ensureFastLink(peerId) },
            wifiDirectPermitted = { radioPreferenceStore.preference.value.usesWifiDirect },
            // A received file is announced as a delivered message, so the service notifies it.
            onReceived = { transferId, _ ->
                database.messageDao().find(transferId)?.let { messageRouter.onAttachmentReceived(it) }
            },
        )
    }

    val channelManager: ChannelManager by lazy {
        ChannelManager(
            scope = appScope,
            channelDao = database.channelDao(),
            transportManager = transportManager,
            routingEngine = routingEngine,
            localSigningKey = identityStore.signingKeyPair.privateKey,
            localPeerId = identityProvider.identity.peerId,
            memberDao = database.channelMemberDao(),
            localEncryptionPrivateKey = identityStore.noiseKeyPair.privateKey,
            localEncryptionPublicKey = identityStore.noiseKeyPair.publicKey,
            // A key rotation is sealed to each remaining member's key, known from the contact.
            peerEncryptionKey = { peerId -> contactManager.encryptionKeyFor(peerId) },
        )
    }

    val chatSignals: ChatSignals by lazy {
        ChatSignals(
            scope = appScope,
            transportManager = transportManager,
            messageDao = database.messageDao(),
            originator = PacketOriginator(routingEngine, identityStore.signingKeyPair.privateKey),
            localPeerId = identityProvider.identity.peerId,
        )
    }

    val voiceCallManager: VoiceCallManager by lazy {
        VoiceCallManager(
            context = context,
            scope = appScope,
            transportManager = transportManager,
            routingEngine = routingEngine,
            identityStore = identityStore,
            localPeerId = identityProvider.identity.peerId,
            groupOwnerAddress = System.getProperty(VOICE_ADDRESS_PROPERTY, VoiceCallManager.GROUP_OWNER_ADDRESS),
            voicePort = Integer.getInteger(VOICE_PORT_PROPERTY, VoiceLink.VOICE_PORT),
        )
    }

    val messageRouter: MessageRouter by lazy {
        MessageRouter(
            scope = appScope,
            transportManager = transportManager,
            messageDao = database.messageDao(),
            localPeerId = identityProvider.identity.peerId,
            routingEngine = routingEngine,
            contacts = contactManager,
            attachments = attachmentTransferManager,
            signals = chatSignals,
            channels = channelManager,
            voiceCalls = voiceCallManager,
            localSigningKey = identityStore.signingKeyPair.privateKey,
            localEncryptionPrivateKey = identityStore.noiseKeyPair.privateKey,
            onRowsDeleted = { rows -> deleteAttachmentFiles(rows) },
        )
    }

    // Duty cycle for WiFi Direct discovery.
    private var dutyCycle: DutyCycleController? = null
    // Duty cycle for BLE discovery.
    private var bleDutyCycle: DutyCycleController? = null
    // Pushes the sharing state to the transports while the mesh runs.
    private var sharingCollector: Job? = null

    fun setDisplayName(name: String) {
        identityProvider.setDisplayName(name)
        // The flow is updated before broadcastProfile because localDisplayName reads _identity.
        // The other order would broadcast the old name.
        _identity.value = _identity.value.copy(displayName = name)
        contactManager.broadcastProfile()
    }

    fun startMesh(strategy: TransportStrategy = TransportStrategy.BALANCED) {
        // Getting messageRouter here builds the contact, attachment, signal, channel and voice
        // managers.
        transportManager.dataSink = messageRouter

        // As soon as a neighbour is discovered, try to bring up a WiFi Direct link to it
        // in the background.
        transportManager.onPeerJoined = { peer ->
            appScope.launch {
                // Peers without WiFi Direct capability, or already linked over it, are skipped
                // before any radio change.
                if (Peer.Capability.WIFI_DIRECT !in peer.capabilities) return@launch
                if (transportManager.isLinkedOver(peer.peerId, TransportType.WIFI_DIRECT)) return@launch
                // This raises the live strategy but not the stored preference. restartTransports
                // or setStrategy puts the stored one back.
                applyRadios(TransportStrategy.MAX_PERFORMANCE)
                // applyRadios must run before syncDutyCycle, because syncDutyCycle reads the
                // strategy that applyRadios sets.
                syncDutyCycle()
                transportManager.ensureDataLink(peer.peerId)
            }
        }

        applyRadios(strategyPreferences.strategy.value)
        syncDutyCycle()

        // Track the hotspot-sharing state.
        tetheringMonitor.start()
        sharingCollector = appScope.launch {
            tetheringMonitor.isSharing.collect { sharing ->
                transportManager.setSharingActive(sharing)
            }
        }

        // This runs on every link, and each one re-announces all channels.
        transportManager.onPeerLinked = { peerId ->
            contactManager.onPeerLinked(peerId)
            channelManager.announceAll()
            messageRouter.onPeerLinked(peerId)
        }
        // A placeholder peer resolved to its real identity: move the contact over.
        transportManager.onPlaceholderResolved = { placeholderId, peerId ->
            contactManager.rebind(placeholderId, peerId)
        }

        // End an in-progress call when its transport link drops.
        transportManager.onPeerUnlinked = { peerId -> voiceCallManager.onLinkLost(peerId) }

        transportManager.start()
        messageRouter.start()
        chatSignals.start()
        retentionSweeper.start()
        reportOutbox.start()
    }

    /** Apply the chosen radios for the strategy, gated by the battery rules. */
    private fun applyRadios(strategy: TransportStrategy) {
        // The radio set is pushed before the strategy so the strategy applies to the current
        // radios.
        transportManager.setRadioPreference(radioPreferenceStore.preference.value)
        // High-performance strategies ask the battery optimizer to allow WiFi Direct.
        val highPerformanceRequested = strategy == TransportStrategy.MAX_PERFORMANCE ||
            strategy == TransportStrategy.EMERGENCY
        // The optimizer can refuse any strategy, not only high-performance ones. For example,
        // BALANCED with a refusal becomes LOW_POWER.
        val radioBudgetHealthy = batteryOptimizer.allowsStrategy(highPerformanceRequested)
        // If the battery rule refuses, fall back to LOW_POWER.
        val effective = if (radioBudgetHealthy) strategy else TransportStrategy.LOW_POWER
        transportManager.setStrategy(effective)
    }

    /** Change which radios are used (user setting) and re-apply. */
    fun setRadioPreference(preference: RadioPreference) {
        // The preference is stored first, so a later applyRadios or syncDutyCycle reads the new
        // value. The strategy itself is not re-applied here.
        radioPreferenceStore.set(preference)
        transportManager.setRadioPreference(preference)
        syncDutyCycle()
    }

    /**
     * Tries to get a WiFi Direct link to [peerId]: switches the radios to MAX_PERFORMANCE,
     * then polls until the link exists or [FAST_LINK_WAIT_MS] elapses, asking
     * [transportManager] for a data link whenever the peer has a WiFi Direct address.
     * Does nothing if the link already exists, WiFi Direct is disabled, or sharing is active.
     */
    internal suspend fun ensureFastLink(peerId: String) {
        if (transportManager.isLinkedOver(peerId, TransportType.WIFI_DIRECT)) return
        if (!radioPreferenceStore.preference.value.usesWifiDirect) return
        // Leave the radio strategy alone while this device is sharing its connection.
        if (transportManager.sharingActive.value) return
        applyRadios(TransportStrategy.MAX_PERFORMANCE)
        syncDutyCycle()
        // With a 12 000 ms wait and 250 ms polls, this makes at most about 48 attempts. It returns
        // Unit either on success or on timeout, so callers must check isLinkedOver themselves.
        val deadline = System.currentTimeMillis() + FAST_LINK_WAIT_MS
        while (System.currentTimeMillis() < deadline) {
            if (transportManager.isLinkedOver(peerId, TransportType.WIFI_DIRECT)) return
            val discovered = transportManager.peerSnapshot(peerId)?.addresses?.keys
                ?.any { it == TransportType.WIFI_DIRECT } ?: false
            // ensureDataLink can be called on every poll while the address is known, so it must
            // tolerate repeated calls.
            if (discovered) transportManager.ensureDataLink(peerId)
            // delay is cancellable, so cancelling the caller ends the wait early.
            delay(FAST_LINK_POLL_MS)
        }
    }

    fun setStrategy(strategy: TransportStrategy) {
        strategyPreferences.set(strategy)
        applyRadios(strategy)
        syncDutyCycle()
    }

    /**
     * Runs the WiFi Direct discovery duty cycle while WiFi Direct is enabled and the
     * strategy is not LOW_POWER, and the BLE discovery duty cycle while BLE is enabled.
     */
    @Synchronized
    private fun syncDutyCycle() {
        // WiFi Direct discovery needs both the preference and a non-LOW_POWER live strategy, so a
        // battery fallback also stops it.
        val wd = radioPreferenceStore.preference.value.usesWifiDirect &&
            transportManager.strategy.value != TransportStrategy.LOW_POWER
        if (wd) {
            // A controller is created only when none exists, so repeated syncs never start a
            // second one. Stopping also clears the field, so the next enable starts a fresh
            // controller.
            if (dutyCycle == null) {
                dutyCycle = DutyCycleController(
                    scope = appScope,
                    onActive = { wifiDirectTransport.resumeDiscovery() },
                    onPassive = { wifiDirectTransport.pauseDiscovery() },
                ).also { it.start() }
            }
        } else {
            dutyCycle?.stop()
            dutyCycle = null
        }
        val ble = radioPreferenceStore.preference.value.usesBle
        if (ble) {
            if (bleDutyCycle == null) {
                bleDutyCycle = DutyCycleController(
                    scope = appScope,
                    onActive = { bluetoothTransport.resumeDiscovery() },
                    onPassive = { bluetoothTransport.pauseDiscovery() },
                ).also { it.start() }
            }
        } else {
            bleDutyCycle?.stop()
            bleDutyCycle = null
        }
    }

    /** Re-apply the stored strategy. */
    fun restartTransports() {
        // This replaces any MAX_PERFORMANCE set by a peer join or ensureFastLink with the stored
        // strategy.
        applyRadios(strategyPreferences.strategy.value)
        syncDutyCycle()
    }

    /** Runs one retention sweep immediately and returns its result. */
    suspend fun sweepRetentionNow(): Int = retentionSweeper.sweepOnce()

    /** Deletes the attachment files of the given rows on the IO dispatcher. */
    suspend fun deleteAttachmentFiles(rows: List<MessageEntity>) {
        // Null and blank paths are dropped, and an empty result returns without switching
        // dispatchers.
        val paths = rows.mapNotNull { it.attachmentPath }.filter { it.isNotBlank() }
        if (paths.isEmpty()) return
        withContext(Dispatchers.IO) {
            paths.forEach { path -> attachmentStore.deletePath(path) }
        }
    }

    /**
     * appScope is not cancelled here, so coroutines launched on it stay in that scope. Duty cycles
     * are stopped before transportManager.stop.
     */
    fun stopMesh() {
        tetheringMonitor.stop()
        sharingCollector?.cancel()
        dutyCycle?.stop()
        dutyCycle = null
        bleDutyCycle?.stop()
        bleDutyCycle = null
        lanDiscovery.stop()
        messageRouter.stop()
        chatSignals.stop()
        retentionSweeper.stop()
        reportOutbox.stop()
        transportManager.stop()
        sounds.release()
    }

    companion object {
        /** System property naming the Wi-Fi Direct socket port; unset, the transport's own is used. */
        const val WIFI_DIRECT_PORT_PROPERTY = "beldarex.wifidirect.port"

        /** System properties naming the address a caller dials and the port a call is served on. */
        const val VOICE_ADDRESS_PROPERTY = "beldarex.voice.address"
        const val VOICE_PORT_PROPERTY = "beldarex.voice.port"

        // Bounds for the WiFi Direct wait in ensureFastLink.
        private const val FAST_LINK_WAIT_MS = 12_000L
        private const val FAST_LINK_POLL_MS = 250L
    }
}
