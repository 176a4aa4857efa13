/*
 * Keeps certificates and CRLs as PEM files in five subdirectories (issuer certs, issuer CRLs,
 * trusted certs, trusted CRLs, rejected certs) and mirrors each directory in an in-memory map
 * keyed by digest. The files are the source of truth. Most mutators write or delete files and then
 * rescan the directory. A watch thread rescans a directory whenever something outside the class
 * changes it. Each rescan compares the collection before and after and, when it differs, notifies
 * listeners on the supplied executor. Two managers can be brought in line by exchanging digests:
 * one side sends a DigestSnapshot, pull() returns a Diff of what to remove and add, and push()
 * applies that Diff. Instance methods that touch state synchronize on the manager itself.
 */
package com.garvozo.metro.pki;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurePathUtils;
import com.garvozo.metro.pki.GatewayNetworkCertificate.Digest;

import java.io.IOException;
import java.io.Serial;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.log4j.Level;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.jspecify.annotations.Nullable;

import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;
import static java.util.Collections.unmodifiableMap;
import static java.util.Objects.requireNonNull;

/**
 * Responsible for managing the contents of a {@code TrustListManager} directory structure. Implementation is thread
 * safe using a global {@code synchronized} lock at the object level.
 * <p>
 * The following paths are managed:
 * <ul>
 *     <li>Issuer
 *     <ul>
 *         <li>Certificates</li>
 *         <li>CRLs</li>
 *     </ul></li>
 *     <li>Trusted
 *     <ul>
 *         <li>Certificates</li>
 *         <li>CRLs</li>
 *     </ul></li>
 *     <li>Rejected
 *     <ul>
 *         <li>Certificates</li>
 *     </ul></li>
 * </ul>
 */
public class GatewayNetworkTrustListManager {

    /**
     * Process-wide default for the client role, reached through the static getter and setter
     * below. Those methods are synchronized on the class, which is a separate lock from the
     * per-instance monitor.
     */
    private static final AtomicReference<GatewayNetworkTrustListManager> CLIENT_DEFAULT = new AtomicReference<>();
    private static final AtomicReference<GatewayNetworkTrustListManager> SERVER_DEFAULT = new AtomicReference<>();

    /**
     * Upper bound on the number of entries kept in the rejected directory, enforced by
     * pruneOldRejectedCertificates before new rejected files are written.
     */
    static final int MAX_REJECTED_CERTIFICATES = 128;

    /**
     * Issuer maps keyed by digest. They are cleared and refilled from disk by the matching
     * doSynchronize method. Two files that decode to the same digest collapse into one entry.
     */
    private final Map<Digest, GatewayNetworkCertificate> issuerCertificates = Maps.newConcurrentMap();
    private final Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> issuerCrls = Maps.newConcurrentMap();

    /**
     * Trusted maps, rebuilt from the trusted certs and crl directories in the same way as the
     * issuer maps.
     */
    private final Map<Digest, GatewayNetworkCertificate> trustedCertificates = Maps.newConcurrentMap();
    private final Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> trustedCrls = Maps.newConcurrentMap();

    /**
     * Rejected certificates are never put into this map directly. It changes only when
     * doSynchronizeRejectedCerts rereads the rejected directory.
     */
    private final Map<Digest, GatewayNetworkCertificate> rejectedCertificates = Maps.newConcurrentMap();

    /**
     * A concurrent set lets the executor thread iterate listeners while other threads add or
     * remove them, without ConcurrentModificationException. Duplicates are dropped by equals.
     */
    private final Set<ChangeListener> listeners = Sets.newConcurrentHashSet();

    /**
     * Runs every listener callback. close() never shuts it down, so its lifecycle stays with
     * whoever supplied it.
     */
    private final ExecutorService executorService;

    private final Path pathToBaseDir;

    private final Path pathToIssuerDir;
    private final Path pathToIssuerCertsDir;
    private final Path pathToIssuerCrlDir;

    private final Path pathToTrustedDir;
    private final Path pathToTrustedCertsDir;
    private final Path pathToTrustedCrlDir;

    private final Path pathToRejectedDir;

    /**
     * One watch service covers all five leaf directories. Closing it in close() is what ends the
     * watcher thread.
     */
    private final WatchService watchService;
    /**
     * Thread created from the caller's factory that runs the Watcher loop. close() joins it.
     */
    private final Thread watchThread;

    private final LoggerEx log;

    public GatewayNetworkTrustListManager(
        ExecutorService executorService,
        Path pathToBaseDir,
        ThreadFactory threadFactory,
        String role
    ) throws IOException {

        // The path must be absolute. A relative one is rejected before any directory is created.
        if (!pathToBaseDir.isAbsolute()) {
            throw new IllegalArgumentException(String.format("Path to base dir '%s' is not absolute", pathToBaseDir));
        }

        // Every log line from this instance carries the role in its MDC, so client and server
        // managers can be told apart in logs.
        this.log = LoggerEx.newBuilder()
            .mdcContext("role", role)
            .build(getClass());

        this.executorService = executorService;
        this.pathToBaseDir = pathToBaseDir;

        // createDirectories does nothing for directories that already exist, so an existing tree
        // is reused as is.
        Files.createDirectories(pathToBaseDir);

        pathToIssuerDir = pathToBaseDir.resolve("issuers");
        Files.createDirectories(pathToIssuerDir);

        pathToIssuerCertsDir = pathToIssuerDir.resolve("certs");
        Files.createDirectories(pathToIssuerCertsDir);

        pathToIssuerCrlDir = pathToIssuerDir.resolve("crl");
        Files.createDirectories(pathToIssuerCrlDir);

        pathToTrustedDir = pathToBaseDir.resolve("trusted");
        Files.createDirectories(pathToTrustedDir);

        pathToTrustedCertsDir = pathToTrustedDir.resolve("certs");
        Files.createDirectories(pathToTrustedCertsDir);

        pathToTrustedCrlDir = pathToTrustedDir.resolve("crl");
        Files.createDirectories(pathToTrustedCrlDir);

        pathToRejectedDir = pathToBaseDir.resolve("rejected");
        Files.createDirectories(pathToRejectedDir);

        // The watch service must come from the same file system as the directories registered with
        // it, so it is taken from the base path's file system.
        watchService = pathToBaseDir.getFileSystem().newWatchService();

        // Maps each directory's watch key to the synchronize method that rescans that directory.
        // The Watcher looks up the signalled key here. Only the five leaf directories are
        // registered, and a WatchService is not recursive, so files placed directly under issuers
        // or trusted raise no events.
        Map<WatchKey, Runnable> watchKeys = Maps.newConcurrentMap();

        // Create, delete and modify are all registered. An edited file is therefore rescanned just
        // like an added or removed one.
        watchKeys.put(
            pathToIssuerCertsDir.register(
                watchService,
                ENTRY_CREATE,
                ENTRY_DELETE,
                ENTRY_MODIFY
            ),
            this::synchronizeIssuerCerts
        );

        watchKeys.put(
            pathToIssuerCrlDir.register(
                watchService,
                ENTRY_CREATE,
                ENTRY_DELETE,
                ENTRY_MODIFY
            ),
            this::synchronizeIssuerCrls
        );

        watchKeys.put(
            pathToTrustedCertsDir.register(
                watchService,
                ENTRY_CREATE,
                ENTRY_DELETE,
                ENTRY_MODIFY
            ),
            this::synchronizeTrustedCerts
        );

        watchKeys.put(
            pathToTrustedCrlDir.register(
                watchService,
                ENTRY_CREATE,
                ENTRY_DELETE,
                ENTRY_MODIFY
            ),
            this::synchronizeTrustedCrls
        );

        watchKeys.put(
            pathToRejectedDir.register(
                watchService,
                ENTRY_CREATE,
                ENTRY_DELETE,
                ENTRY_MODIFY
            ),
            this::synchronizeRejectedCerts
        );

        // The watcher starts before the initial scan below. A file change during startup still
        // triggers a rescan, which waits on the instance lock.
        watchThread = threadFactory.newThread(new Watcher(watchService, watchKeys, log));
        watchThread.start();

        // Perform initial synchronization...

        doSynchronizeIssuerCerts();
        // These calls, and the one before, use the do-variants. They fill the maps without
        // comparing old and new contents and fire no events, and no listener can be registered
        // before the constructor returns anyway.
        doSynchronizeIssuerCrls();
        doSynchronizeTrustedCerts();
        doSynchronizeTrustedCrls();
        doSynchronizeRejectedCerts();
    }

    /**
     * Optional.of never sees null here because the reference itself is non-null. The map step
     * turns an unset (null) value into an empty Optional.
     */
    public static synchronized Optional<GatewayNetworkTrustListManager> getClientDefault() {
        return Optional.of(CLIENT_DEFAULT)
            .map(AtomicReference::get);
    }

    /**
     * @param newClientDefault the new instance of the client default trust list manager or {@code null} to reset
     *                         the default
     * @return the old instance of the client default trust list manager
     */
    public static synchronized Optional<GatewayNetworkTrustListManager> setClientDefault(
        @Nullable GatewayNetworkTrustListManager newClientDefault
    ) {
        // getAndSet swaps the value atomically and returns the previous one. Passing null clears
        // the default, and the old instance is returned so the caller can close it.
        var oldClientDefault = CLIENT_DEFAULT.getAndSet(newClientDefault);
        return Optional.ofNullable(oldClientDefault);
    }

    public static synchronized Optional<GatewayNetworkTrustListManager> getServerDefault() {
        return Optional.of(SERVER_DEFAULT)
            .map(AtomicReference::get);
    }

    /**
     * @param newServerDefault the new instance of the server default trust list manager or {@code null} to reset
     *                         the default
     * @return the old instance of the server default trust list manager
     */
    public static synchronized Optional<GatewayNetworkTrustListManager> setServerDefault(
        @Nullable GatewayNetworkTrustListManager newServerDefault
    ) {
        var oldServerDefault = SERVER_DEFAULT.getAndSet(newServerDefault);
        return Optional.ofNullable(oldServerDefault);
    }

    /**
     * Shuts down the watcher, then empties the in-memory maps. The files on disk are left
     * untouched and no change event is fired.
     */
    public void close() throws InterruptedException, IOException {
        log.debugf("Closing GatewayNetworkTrustListManager at %s", pathToBaseDir);
        // Closing the service makes the watcher's blocked take() throw
        // ClosedWatchServiceException, which ends its loop.
        watchService.close();
        // Waits at most five seconds. If the watcher is still running a rescan it may be holding
        // the instance lock, and join then returns after the timeout.
        watchThread.join(5000);

        // The clears run without the instance lock. Only the maps are emptied, never the
        // directories.
        issuerCertificates.clear();
        issuerCrls.clear();

        trustedCertificates.clear();
        trustedCrls.clear();

        rejectedCertificates.clear();
    }

    /**
     * Returns false if an equal listener is already registered. That listener then still receives
     * each event only once.
     */
    public boolean addChangeListener(ChangeListener listener) {
        return listeners.add(listener);
    }

    public boolean removeChangeListener(ChangeListener listener) {
        return listeners.remove(listener);
    }

    /**
     * One constant per managed collection. Events are tagged with these values, and listeners
     * declare through getSupportedTypes which ones they want.
     */
    public enum Type {
        ISSUER_CERT,
        ISSUER_CRL,
        TRUSTED_CERT,
        TRUSTED_CRL,
        REJECTED_CERT
    }

    /**
     * Callback for changes to the managed collections. handle runs on the manager's executor,
     * never on the thread that made the change.
     */
    public interface ChangeListener {

        /**
         * By default a listener hears about every type. Override to return a narrower collection;
         * fireChangeEvent skips listeners whose collection has no type in common with the event.
         */
        default Collection<Type> getSupportedTypes() {
            return EnumSet.allOf(Type.class);
        }

        void handle(ChangeEvent event);
    }

    /**
     * Carries no data about what changed. A listener that needs the new contents reads the
     * manager's getters or snapshot().
     */
    public interface ChangeEvent {
    }

    /**
     * Each getter copies the current values under the lock into an immutable set. The result does
     * not change when the directory changes later, which is what lets the synchronize methods
     * compare a before and an after copy.
     */
    public synchronized ImmutableSet<GatewayNetworkCRL> getIssuerCrls() {
        return ImmutableSet.copyOf(issuerCrls.values());
    }

    public synchronized ImmutableSet<GatewayNetworkCRL> getTrustedCrls() {
        return ImmutableSet.copyOf(trustedCrls.values());
    }

    public synchronized ImmutableSet<GatewayNetworkCertificate> getIssuerCertificates() {
        return ImmutableSet.copyOf(issuerCertificates.values());
    }

    public synchronized ImmutableSet<GatewayNetworkCertificate> getTrustedCertificates() {
        return ImmutableSet.copyOf(trustedCertificates.values());
    }

    public synchronized ImmutableSet<GatewayNetworkCertificate> getRejectedCertificates() {
        return ImmutableSet.copyOf(rejectedCertificates.values());
    }

    /**
     * Deletes everything in the target directory, writes the given entries, then rescans. An event
     * fires only if the resulting set differs from the one before, and an empty list leaves the
     * directory empty.
     */
    public synchronized void setIssuerCrls(List<GatewayNetworkCRL> issuerCrls) {
        replaceCrlsInDir(issuerCrls, pathToIssuerCrlDir);
        synchronizeIssuerCrls();
    }

    public synchronized void setTrustedCrls(List<GatewayNetworkCRL> trustedCrls) {
        replaceCrlsInDir(trustedCrls, pathToTrustedCrlDir);
        synchronizeTrustedCrls();
    }

    public synchronized void setIssuerCertificates(List<GatewayNetworkCertificate> issuerCertificates) {
        replaceCertificatesInDir(issuerCertificates, pathToIssuerCertsDir);
        synchronizeIssuerCerts();
    }

    public synchronized void setTrustedCertificates(List<GatewayNetworkCertificate> trustedCertificates) {
        replaceCertificatesInDir(trustedCertificates, pathToTrustedCertsDir);
        synchronizeTrustedCerts();
    }

    /**
     * The map is updated before the file is written. A write failure is only logged, so the entry
     * stays in memory until the next rescan drops it. Returns true when the digest was new or
     * mapped to an unequal value.
     */
    private synchronized boolean doAddIssuerCertificate(GatewayNetworkCertificate certificate) {
        // Because the map already holds the entry, a later watcher-triggered rescan of the new
        // file normally produces an equal set and fires no second event.
        var oldCertificate = issuerCertificates.put(certificate.getDigest(), certificate);
        writeCertificateToDir(certificate, pathToIssuerCertsDir);
        return !Objects.equals(oldCertificate, certificate);
    }

    /**
     * Counts how many certificates actually changed the map. Re-adding an equal certificate counts
     * as zero, although its file is still rewritten.
     */
    private synchronized int doAddIssuerCertificates(GatewayNetworkCertificate... certificates) {
        int changeCount = 0;
        for (var certificate : certificates) {
            if (doAddIssuerCertificate(certificate)) {
                changeCount++;
            }
        }
        return changeCount;
    }

    public synchronized void addIssuerCertificate(GatewayNetworkCertificate certificate) {
        addIssuerCertificates(certificate);
    }

    /**
     * Fires at most one ISSUER_CERT event for the whole batch, and none when every certificate was
     * already present and equal.
     */
    public synchronized void addIssuerCertificates(GatewayNetworkCertificate... certificates) {
        var changeCount = doAddIssuerCertificates(certificates);
        if (changeCount > 0) {
            fireChangeEvent(Type.ISSUER_CERT);
        }
    }

    /**
     * All or nothing: every X509Certificate is wrapped first. The first conversion failure logs
     * and returns before anything is added. An empty array returns at once.
     */
    public synchronized void addIssuerCertificates(X509Certificate... certificates) {
        if (certificates.length < 1) {
            return;
        }
        // Collecting into a list before adding is what keeps a failure partway through the array
        // from leaving some certificates added.
        List<GatewayNetworkCertificate> certs = new ArrayList<>(certificates.length);
        for (var certificate : certificates) {
            GatewayNetworkCertificate cert;
            try {
                cert = new GatewayNetworkCertificate(certificate);
            }
            catch (Exception e) {
                log.warn("Unable to add issuer certificate", e);
                return;
            }
            certs.add(cert);
        }
        addIssuerCertificates(certs.toArray(GatewayNetworkCertificate[]::new));
    }

    /**
     * GatewayNetworkCertificate.expand turns the chain into the entries that are added. If it
     * throws, nothing from the chain is added and the failure is only logged.
     */
    public synchronized void addIssuerCertificateChain(X509Certificate... certificateChain) {
        if (certificateChain.length < 1) {
            return;
        }
        GatewayNetworkCertificate[] certificates;
        try {
            certificates = GatewayNetworkCertificate.expand(certificateChain);
        }
        catch (Exception e) {
            log.warn("Unable to add issuer certificate chain", e);
            return;
        }
        addIssuerCertificates(certificates);
    }

    /**
     * Same order as for certificates: map first, then the PEM file, returning true when the CRL
     * digest was new or mapped to an unequal value.
     */
    private synchronized boolean doAddIssuerCrl(GatewayNetworkCRL crl) {
        var oldCrl = issuerCrls.put(crl.getDigest(), crl);
        writeCrlsToDir(crl, pathToIssuerCrlDir);
        return !Objects.equals(oldCrl, crl);
    }

    private synchronized int doAddIssuerCrls(GatewayNetworkCRL... crls) {
        int changeCount = 0;
        for (var crl : crls) {
            if (doAddIssuerCrl(crl)) {
                changeCount++;
            }
        }
        return changeCount;
    }

    public synchronized void addIssuerCrl(GatewayNetworkCRL crl) {
        addIssuerCrls(crl);
    }

    public synchronized void addIssuerCrls(GatewayNetworkCRL... crls) {
        var changeCount = doAddIssuerCrls(crls);
        if (changeCount > 0) {
            fireChangeEvent(Type.ISSUER_CRL);
        }
    }

    /**
     * Mirror of doAddIssuerCertificate for the trusted map and trusted certs directory, and with
     * the same rule that the map is updated before the file is written.
     */
    private synchronized boolean doAddTrustedCertificate(GatewayNetworkCertificate certificate) {
        var oldCertificate = trustedCertificates.put(certificate.getDigest(), certificate);
        writeCertificateToDir(certificate, pathToTrustedCertsDir);
        return !Objects.equals(oldCertificate, certificate);
    }

    private synchronized int doAddTrustedCertificates(GatewayNetworkCertificate... certificates) {
        int changeCount = 0;
        for (var certificate : certificates) {
            if (doAddTrustedCertificate(certificate)) {
                changeCount++;
            }
        }
        return changeCount;
    }

    public synchronized void addTrustedCertificate(GatewayNetworkCertificate certificate) {
        addTrustedCertificates(certificate);
    }

    public synchronized void addTrustedCertificates(GatewayNetworkCertificate... certificates) {
        var changeCount = doAddTrustedCertificates(certificates);
        if (changeCount > 0) {
            fireChangeEvent(Type.TRUSTED_CERT);
        }
    }

    /**
     * Same all-or-nothing conversion as the issuer variant: one unconvertible certificate aborts
     * the whole call with only a warning.
     */
    public synchronized void addTrustedCertificates(X509Certificate... certificates) {
        if (certificates.length < 1) {
            return;
        }
        List<GatewayNetworkCertificate> certs = new ArrayList<>(certificates.length);
        for (var certificate : certificates) {
            GatewayNetworkCertificate cert;
            try {
                cert = new GatewayNetworkCertificate(certificate);
            }
            catch (Exception e) {
                log.warn("Unable to add trusted certificate", e);
                return;
            }
            certs.add(cert);
        }
        addTrustedCertificates(certs.toArray(GatewayNetworkCertificate[]::new));
    }

    /**
     * An empty chain returns without logging. A failure in expand adds nothing.
     */
    public synchronized void addTrustedCertificateChain(X509Certificate... certificateChain) {
        if (certificateChain.length < 1) {
            return;
        }
        GatewayNetworkCertificate[] certificates;
        try {
            certificates = GatewayNetworkCertificate.expand(certificateChain);
        }
        catch (Exception e) {
            log.warn("Unable to add trusted certificate chain", e);
            return;
        }
        addTrustedCertificates(certificates);
    }

    /**
     * Mirror of doAddIssuerCrl for the trusted CRL map and directory.
     */
    private synchronized boolean doAddTrustedCrl(GatewayNetworkCRL crl) {
        var oldCrl = trustedCrls.put(crl.getDigest(), crl);
        writeCrlsToDir(crl, pathToTrustedCrlDir);
        return !Objects.equals(oldCrl, crl);
    }

    private synchronized int doAddTrustedCrls(GatewayNetworkCRL... crls) {
        int changeCount = 0;
        for (var crl : crls) {
            if (doAddTrustedCrl(crl)) {
                changeCount++;
            }
        }
        return changeCount;
    }

    public synchronized void addTrustedCrl(GatewayNetworkCRL crl) {
        addTrustedCrls(crl);
    }

    /**
     * One TRUSTED_CRL event per call, fired only when at least one CRL changed the map.
     */
    public synchronized void addTrustedCrls(GatewayNetworkCRL... crls) {
        var changeCount = doAddTrustedCrls(crls);
        if (changeCount > 0) {
            fireChangeEvent(Type.TRUSTED_CRL);
        }
    }

    /**
     * Writes files only, and leaves the rejected map untouched. Pruning happens first to make
     * room. Example: with 127 files on disk and 3 to add, 127 + 3 = 130 exceeds 128, so the 2
     * oldest files are deleted before the 3 writes.
     */
    private synchronized void doAddRejectedCertificates(GatewayNetworkCertificate... certificates) {
        if (certificates.length < 1) {
            return;
        }
        // certificates.length is at least 1 here, which satisfies the prune method's rule that
        // counts below 1 throw.
        pruneOldRejectedCertificates(certificates.length);
        for (var certificate : certificates) {
            writeCertificateToDir(certificate, pathToRejectedDir);
        }
    }

    public synchronized void addRejectedCertificate(GatewayNetworkCertificate certificate) {
        addRejectedCertificates(certificate);
    }

    /**
     * The rescan reads back the written files and the pruned deletions. It fires REJECTED_CERT
     * only if the resulting set differs, so an empty array or a repeat of existing certificates
     * fires nothing.
     */
    public synchronized void addRejectedCertificates(GatewayNetworkCertificate... certificates) {
        doAddRejectedCertificates(certificates);
        synchronizeRejectedCerts();
    }

    /**
     * Same all-or-nothing conversion as the issuer and trusted variants, feeding the rejected
     * directory.
     */
    public synchronized void addRejectedCertificates(X509Certificate... certificates) {
        if (certificates.length < 1) {
            return;
        }
        List<GatewayNetworkCertificate> certs = new ArrayList<>(certificates.length);
        for (var certificate : certificates) {
            GatewayNetworkCertificate cert;
            try {
                cert = new GatewayNetworkCertificate(certificate);
            }
            catch (Exception e) {
                log.warn("Unable to add rejected certificate", e);
                return;
            }
            certs.add(cert);
        }
        addRejectedCertificates(certs.toArray(GatewayNetworkCertificate[]::new));
    }

    /**
     * Expands the chain and stores every resulting entry as rejected. An expand failure is logged
     * and nothing is written.
     */
    public synchronized void addRejectedCertificateChain(X509Certificate... certificateChain) {
        if (certificateChain.length < 1) {
            return;
        }
        GatewayNetworkCertificate[] certificates;
        try {
            certificates = GatewayNetworkCertificate.expand(certificateChain);
        }
        catch (Exception e) {
            log.warn("Unable to add rejected certificate chain", e);
            return;
        }
        addRejectedCertificates(certificates);
    }

    /**
     * Deletes a file only. The issuer map stays stale until a synchronize method rereads the
     * directory, which is why the public remove methods and push() always rescan afterwards.
     */
    private synchronized boolean doRemoveIssuerCertificate(GatewayNetworkCertificate.Digest digest) {
        return deleteCertificateFile(pathToIssuerCertsDir, digest);
    }

    private synchronized int doRemoveIssuerCertificates(GatewayNetworkCertificate.Digest... digests) {
        int changeCount = 0;
        for (var digest : digests) {
            if (doRemoveIssuerCertificate(digest)) {
                changeCount++;
            }
        }
        return changeCount;
    }

    /**
     * Returns true when a file decoding to this digest was found. A delete that then fails is only
     * logged, so true alone does not prove the file is gone. The rescan decides whether an event
     * fires.
     */
    public synchronized boolean removeIssuerCertificate(GatewayNetworkCertificate.Digest digest) {
        boolean found = doRemoveIssuerCertificate(digest);
        synchronizeIssuerCerts();
        return found;
    }

    /**
     * Returns how many digests matched a file. Each digest deletes at most one file.
     */
    public synchronized int removeIssuerCertificates(GatewayNetworkCertificate.Digest... digests) {
        var changeCount = doRemoveIssuerCertificates(digests);
        synchronizeIssuerCerts();
        return changeCount;
    }

    /**
     * Like doRemoveIssuerCertificate, this deletes a CRL file only and leaves the map for the
     * following rescan.
     */
    private synchronized boolean doRemoveIssuerCrl(GatewayNetworkCRL.Digest digest) {
        return deleteCrlFile(pathToIssuerCrlDir, digest);
    }

    private synchronized int doRemoveIssuerCrls(GatewayNetworkCRL.Digest... digests) {
        int changeCount = 0;
        for (var digest : digests) {
            if (doRemoveIssuerCrl(digest)) {
                changeCount++;
            }
        }
        return changeCount;
    }

    /**
     * found reports a matching CRL file. The event depends on the rescan result, not on this flag.
     */
    public synchronized boolean removeIssuerCrl(GatewayNetworkCRL.Digest digest) {
        boolean found = doRemoveIssuerCrl(digest);
        synchronizeIssuerCrls();
        return found;
    }

    public synchronized int removeIssuerCrls(GatewayNetworkCRL.Digest... digests) {
        var changeCount = doRemoveIssuerCrls(digests);
        synchronizeIssuerCrls();
        return changeCount;
    }

    /**
     * Trusted counterpart of doRemoveIssuerCertificate. Only the file goes here.
     */
    private synchronized boolean doRemoveTrustedCertificate(GatewayNetworkCertificate.Digest digest) {
        return deleteCertificateFile(pathToTrustedCertsDir, digest);
    }

    private synchronized int doRemoveTrustedCertificates(GatewayNetworkCertificate.Digest... digests) {
        int changeCount = 0;
        for (var digest : digests) {
            if (doRemoveTrustedCertificate(digest)) {
                changeCount++;
            }
        }
        return changeCount;
    }

    /**
     * Deletes the matching trusted certificate file, rescans, and returns whether a match was
     * found.
     */
    public synchronized boolean removeTrustedCertificate(GatewayNetworkCertificate.Digest digest) {
        boolean found = doRemoveTrustedCertificate(digest);
        synchronizeTrustedCerts();
        return found;
    }

    public synchronized int removeTrustedCertificates(GatewayNetworkCertificate.Digest... digests) {
        var changeCount = doRemoveTrustedCertificates(digests);
        synchronizeTrustedCerts();
        return changeCount;
    }

    private synchronized boolean doRemoveTrustedCrl(GatewayNetworkCRL.Digest digest) {
        return deleteCrlFile(pathToTrustedCrlDir, digest);
    }

    private synchronized int doRemoveTrustedCrls(GatewayNetworkCRL.Digest... digests) {
        int changeCount = 0;
        for (var digest : digests) {
            if (doRemoveTrustedCrl(digest)) {
                changeCount++;
            }
        }
        return changeCount;
    }

    public synchronized boolean removeTrustedCrl(GatewayNetworkCRL.Digest digest) {
        boolean found = doRemoveTrustedCrl(digest);
        synchronizeTrustedCrls();
        return found;
    }

    public synchronized int removeTrustedCrls(GatewayNetworkCRL.Digest... digests) {
        var changeCount = doRemoveTrustedCrls(digests);
        synchronizeTrustedCrls();
        return changeCount;
    }

    /**
     * Rejected counterpart of doRemoveIssuerCertificate. It matches by decoded digest rather than
     * by filename.
     */
    private synchronized boolean doRemoveRejectedCertificate(GatewayNetworkCertificate.Digest digest) {
        return deleteCertificateFile(pathToRejectedDir, digest);
    }

    private synchronized int doRemoveRejectedCertificates(GatewayNetworkCertificate.Digest... digests) {
        int changeCount = 0;
        for (var digest : digests) {
            if (doRemoveRejectedCertificate(digest)) {
                changeCount++;
            }
        }
        return changeCount;
    }

    /**
     * Removes one rejected certificate and rescans the rejected directory, firing REJECTED_CERT if
     * the set changed.
     */
    public synchronized boolean removeRejectedCertificate(GatewayNetworkCertificate.Digest digest) {
        boolean found = doRemoveRejectedCertificate(digest);
        synchronizeRejectedCerts();
        return found;
    }

    public synchronized int removeRejectedCertificates(GatewayNetworkCertificate.Digest... digests) {
        var changeCount = doRemoveRejectedCertificates(digests);
        synchronizeRejectedCerts();
        return changeCount;
    }

    public Path getPathToBaseDir() {
        return pathToBaseDir;
    }

    public Path getPathToIssuerDir() {
        return pathToIssuerDir;
    }

    public Path getPathToIssuerCertsDir() {
        return pathToIssuerCertsDir;
    }

    public Path getPathToIssuerCrlDir() {
        return pathToIssuerCrlDir;
    }

    public Path getPathToTrustedDir() {
        return pathToTrustedDir;
    }

    public Path getPathToTrustedCertsDir() {
        return pathToTrustedCertsDir;
    }

    public Path getPathToTrustedCrlDir() {
        return pathToTrustedCrlDir;
    }

    public Path getPathToRejectedDir() {
        return pathToRejectedDir;
    }

    /**
     * Files.delete throws NoSuchFileException, an IOException, when the file is already gone. That
     * case, like any other failure, is logged and not rethrown.
     */
    private synchronized void deleteFile(Path pathtoFile) {
        try {
            Files.delete(pathtoFile);
        }
        catch (IOException e) {
            log.warnf("Failed to delete file: '%s'", pathtoFile, e);
        }
    }

    /**
     * Matching is by content, not filename: each file is decoded and its digest compared, so
     * renamed files are still found. Files that fail to decode are skipped.
     */
    private synchronized boolean deleteCertificateFile(
        Path pathToCertificateDir,
        GatewayNetworkCertificate.Digest digest
    ) {
        try (var ds = Files.newDirectoryStream(pathToCertificateDir)) {
            for (var pathToCertificate : ds) {
                // A file that cannot be decoded yields an empty Optional and so false, and the
                // scan moves on to the next entry.
                var matchesThumbprint = decodeCertificateFile(pathToCertificate)
                    .map(GatewayNetworkCertificate::getDigest)
                    .map(digest::equals)
                    .orElse(false);
                if (matchesThumbprint) {
                    deleteFile(pathToCertificate);
                    // Stops at the first match. If two files hold the same digest, only one is
                    // deleted per call.
                    return true;
                }
            }
        }
        catch (IOException e) {
            log.warn("Failed to delete certificate", e);
        }
        return false;
    }

    /**
     * Same content-based scan as deleteCertificateFile, decoding each entry as CRLs. It returns
     * false when the directory cannot be listed.
     */
    private synchronized boolean deleteCrlFile(Path pathToCrlDir, GatewayNetworkCRL.Digest digest) {
        try (var ds = Files.newDirectoryStream(pathToCrlDir)) {
            for (var pathToCrl : ds) {
                var matchesThumbprint = decodeCrlFile(pathToCrl)
                    .map(GatewayNetworkCRL::getDigest)
                    .map(digest::equals)
                    .orElse(false);
                if (matchesThumbprint) {
                    deleteFile(pathToCrl);
                    return true;
                }
            }
        }
        catch (IOException e) {
            log.warn("Failed to delete CRL", e);
        }
        return false;
    }

    /**
     * The pathToBaseDir parameter here is the target subdirectory and hides the field of the same
     * name. The directory is emptied before the new entries are written.
     */
    private synchronized void replaceCrlsInDir(List<GatewayNetworkCRL> crls, Path pathToBaseDir) {
        deleteDirectoryContents(pathToBaseDir);
        crls.forEach(crl -> writeCrlsToDir(crl, pathToBaseDir));
    }

    private synchronized void replaceCertificatesInDir(
        List<GatewayNetworkCertificate> certificates,
        Path pathToBaseDir
    ) {
        // Clearing first means files not in the list disappear, and entries in the list are
        // recreated under their computed filenames.
        deleteDirectoryContents(pathToBaseDir);
        certificates.forEach(certificate -> writeCertificateToDir(certificate, pathToBaseDir));
    }

    /**
     * Not recursive: a subdirectory that still has contents cannot be deleted, and that failure is
     * only logged. Not synchronized itself, but every caller holds the lock.
     */
    private void deleteDirectoryContents(Path pathToBaseDir) {
        try (var ds = Files.newDirectoryStream(pathToBaseDir)) {
            for (var path : ds) {
                deleteFile(path);
            }
        }
        catch (IOException e) {
            log.warnf("Unable to delete contents from directory '%s'", pathToBaseDir, e);
        }
    }

    /**
     * Returns the modification time in epoch milliseconds, used only to order rejected files for
     * pruning.
     */
    private long getLastModifiedTime(Path path) {
        try {
            return Files.getLastModifiedTime(path)
                .toMillis();
        }
        catch (IOException e) {
            log.warnf("Unable to get last modified time for file '%s'", path);
            // An unreadable time becomes 0, which sorts as the oldest, so such a file is pruned
            // first.
            return 0;
        }
    }

    /**
     * Package-private so other code in the package can call it directly. A count below 1 throws
     * IllegalArgumentException. pruneCount is the number of files about to be written.
     */
    synchronized void pruneOldRejectedCertificates(int pruneCount) {
        if (pruneCount < 1) {
            throw new IllegalArgumentException(String.format("Illegal prune count of %d", pruneCount));
        }

        Path[] paths;
        // Files.list counts every entry in the rejected directory, including files that are not
        // valid certificates. Listing failure skips pruning entirely.
        try (var pathStream = Files.list(pathToRejectedDir)) {
            paths = pathStream.toArray(Path[]::new);
        }
        catch (IOException e) {
            log.warnf("Unable to prune %d old rejected certificates", pruneCount, e);
            return;
        }

        // Example: 126 existing files and pruneCount 5 give 131, so excessCount is 3. With 120
        // files and 5 new, the total of 125 stays within the limit and nothing is deleted.
        int targetFileLength = paths.length + pruneCount;
        if (targetFileLength > MAX_REJECTED_CERTIFICATES) {
            int excessCount = targetFileLength - MAX_REJECTED_CERTIFICATES;
            // Times are read once into a map before sorting. A file touched mid-sort could
            // otherwise change the comparator's answers.
            Map<Path, Long> stableLastModified = new HashMap<>();
            Arrays.stream(paths)
                .forEach(path -> stableLastModified.put(path, getLastModifiedTime(path)));
            // Sorted oldest first by unsigned comparison, then only the excess are deleted. Times
            // before the epoch are negative and so compare as very large unsigned values, ordering
            // after every positive time.
            Arrays.stream(paths)
                .sorted((p1, p2) -> Long.compareUnsigned(stableLastModified.get(p1), stableLastModified.get(p2)))
                .limit(excessCount)
                .forEach(this::deleteFile);
        }
    }

    /**
     * Wraps a single type in a fresh EnumSet for the set-based overload.
     */
    private void fireChangeEvent(Type type) {
        fireChangeEvent(EnumSet.of(type));
    }

    /**
     * Not synchronized: the work is handed to the executor, so listeners run after the calling
     * method returns and without the manager's lock held.
     */
    private void fireChangeEvent(EnumSet<Type> types) {
        log.debugf("Firing change event for types '%s'", types);
        // The listener set is read on the executor thread at run time. A listener registered after
        // this call but before the task runs is included.
        executorService.submit(() -> {
            listeners.forEach(listener -> {
                try {
                    // A listener is called only if its supported types share at least one type
                    // with this event.
                    if (!Collections.disjoint(types, listener.getSupportedTypes())) {
                        listener.handle(new ChangeEvent() {
                        });
                    }
                }
                catch (Exception e) {
                    // Exceptions are caught per listener, so one failing handler does not stop the
                    // rest from being notified.
                    LogUtil.logOncePerMinute(
                        log,
                        Level.ERROR,
                        Level.DEBUG,
                        "Unexpected exception caught from handler",
                        e
                    );
                }
            });
        });
    }

    /**
     * Full rebuild: clear, then decode every file in the directory. If the directory cannot be
     * listed, the map is left empty or partly filled and the error is only logged.
     */
    private synchronized void doSynchronizeIssuerCerts() {
        log.debug("Synchronizing issuer certs...");
        // Clearing first makes deleted files vanish from memory. Other readers of the map wait on
        // the same lock in the getters, so they never see this half-built state.
        issuerCertificates.clear();
        try (var ds = Files.newDirectoryStream(pathToIssuerCertsDir)) {
            for (var pathToIssuerCert : ds) {
                // Unreadable files are skipped silently, apart from the debug log inside the
                // decoder.
                decodeCertificateFile(pathToIssuerCert).ifPresent(
                    issuerCertificate -> issuerCertificates.put(
                        issuerCertificate.getDigest(),
                        issuerCertificate
                    )
                );
            }
        }
        catch (IOException e) {
            log.warnf("Unable to synchronize issuer certs in '%s'", pathToIssuerCertsDir, e);
        }
    }

    /**
     * Shared by the watcher thread and the public mutators. It compares immutable copies taken
     * before and after the rescan and fires ISSUER_CERT only when they differ.
     */
    private synchronized void synchronizeIssuerCerts() {
        var oldIssuerCerts = getIssuerCertificates();
        doSynchronizeIssuerCerts();
        var newIssuerCerts = getIssuerCertificates();
        // Set equality ignores order, so a rescan that finds the same entries in a different
        // directory order fires nothing.
        if (!Objects.equals(oldIssuerCerts, newIssuerCerts)) {
            fireChangeEvent(Type.ISSUER_CERT);
        }
    }

    /**
     * Rebuilds the issuer CRL map from disk. A file whose decode fails is left out.
     */
    private synchronized void doSynchronizeIssuerCrls() {
        log.debug("Synchronizing issuer CRLs...");
        issuerCrls.clear();
        try (var ds = Files.newDirectoryStream(pathToIssuerCrlDir)) {
            for (var pathToIssuerCrl : ds) {
                decodeCrlFile(pathToIssuerCrl).ifPresent(
                    issuerCrl -> issuerCrls.put(
                        issuerCrl.getDigest(),
                        issuerCrl
                    )
                );
            }
        }
        catch (IOException e) {
            log.warnf("Unable to synchronize issuer CRLs in '%s'", pathToIssuerCrlDir, e);
        }
    }

    /**
     * Fires ISSUER_CRL only when the rescanned CRL set differs from the one taken before it.
     */
    private synchronized void synchronizeIssuerCrls() {
        var oldIssuerCrls = getIssuerCrls();
        doSynchronizeIssuerCrls();
        var newIssuerCrls = getIssuerCrls();
        if (!Objects.equals(oldIssuerCrls, newIssuerCrls)) {
            fireChangeEvent(Type.ISSUER_CRL);
        }
    }

    /**
     * Rebuilds the trusted certificate map from the trusted certs directory, clearing it first.
     */
    private synchronized void doSynchronizeTrustedCerts() {
        log.debug("Synchronizing trusted certs...");
        trustedCertificates.clear();
        try (var ds = Files.newDirectoryStream(pathToTrustedCertsDir)) {
            for (var pathToTrustedCert : ds) {
                decodeCertificateFile(pathToTrustedCert).ifPresent(
                    trustedCertificate -> trustedCertificates.put(
                        trustedCertificate.getDigest(),
                        trustedCertificate
                    )
                );
            }
        }
        catch (IOException e) {
            log.warnf("Unable to synchronize trusted certs in '%s'", pathToTrustedCertsDir, e);
        }
    }

    private synchronized void synchronizeTrustedCerts() {
        var oldTrustedCerts = getTrustedCertificates();
        doSynchronizeTrustedCerts();
        var newTrustedCerts = getTrustedCertificates();
        if (!Objects.equals(oldTrustedCerts, newTrustedCerts)) {
            fireChangeEvent(Type.TRUSTED_CERT);
        }
    }

    /**
     * Rebuilds the rejected map from disk. This is the only way entries enter or leave it.
     */
    private synchronized void doSynchronizeRejectedCerts() {
        log.debug("Synchronizing rejected certs...");
        rejectedCertificates.clear();
        try (var ds = Files.newDirectoryStream(pathToRejectedDir)) {
            for (var pathToRejectedCert : ds) {
                decodeCertificateFile(pathToRejectedCert).ifPresent(
                    rejectedCertificate -> rejectedCertificates.put(
                        rejectedCertificate.getDigest(),
                        rejectedCertificate
                    )
                );
            }
        }
        catch (IOException e) {
            log.warnf("Unable to synchronize rejected certs in '%s'", pathToRejectedDir, e);
        }
    }

    /**
     * Called after rejected adds and removes. Fires REJECTED_CERT only on a real change in the
     * decoded set.
     */
    private synchronized void synchronizeRejectedCerts() {
        var oldRejectedCerts = getRejectedCertificates();
        doSynchronizeRejectedCerts();
        var newRejectedCerts = getRejectedCertificates();
        if (!Objects.equals(oldRejectedCerts, newRejectedCerts)) {
            fireChangeEvent(Type.REJECTED_CERT);
        }
    }

    /**
     * Rebuilds the trusted CRL map from the trusted crl directory.
     */
    private synchronized void doSynchronizeTrustedCrls() {
        log.debug("Synchronizing trusted CRLs...");
        trustedCrls.clear();
        try (var ds = Files.newDirectoryStream(pathToTrustedCrlDir)) {
            for (var pathToTrustedCrl : ds) {
                decodeCrlFile(pathToTrustedCrl).ifPresent(
                    trustedCrl -> trustedCrls.put(
                        trustedCrl.getDigest(),
                        trustedCrl
                    )
                );
            }
        }
        catch (IOException e) {
            log.warnf("Unable to synchronize trusted CRLs in '%s'", pathToTrustedCrlDir, e);
        }
    }

    /**
     * Fires TRUSTED_CRL only when the rescanned CRL set differs from the one taken before it.
     */
    private synchronized void synchronizeTrustedCrls() {
        var oldTrustedCrls = getTrustedCrls();
        doSynchronizeTrustedCrls();
        var newTrustedCrls = getTrustedCrls();
        if (!Objects.equals(oldTrustedCrls, newTrustedCrls)) {
            fireChangeEvent(Type.TRUSTED_CRL);
        }
    }

    /**
     * Writes every X509CRL held by the entry into one PEM file, so decodeCrlFile can read them
     * back as a single entry. Any exception is logged and swallowed, and the caller cannot tell
     * the write failed.
     */
    private void writeCrlsToDir(GatewayNetworkCRL crl, Path pathToBaseDir) {
        try {
            String filename = getFilename(crl);
            // The filename is derived from the CRL itself and resolved against the target
            // directory through SecurePathUtils.resolvePath.
            Path pathToCrl = SecurePathUtils.resolvePath(pathToBaseDir, filename);
            // newBufferedWriter with no options creates the file or truncates an existing one.
            // Writing an entry whose filename already exists overwrites it.
            try (
                JcaPEMWriter pemWriter = new JcaPEMWriter(
                    Files.newBufferedWriter(
                        pathToCrl,
                        StandardCharsets.UTF_8
                    )
                )
            ) {
                // One PEM block per contained CRL, written in iteration order.
                for (var x509crl : crl) {
                    pemWriter.writeObject(x509crl);
                }
                pemWriter.flush();
            }
            log.debugf("Wrote CRL entry: '%s'", pathToCrl);
        }
        catch (Exception e) {
            // Catching Exception also covers errors from filename building and path resolution,
            // not only I/O.
            log.error("Error writing CRL", e);
        }
    }

    /**
     * Certificate counterpart of writeCrlsToDir: all X509 certificates of the entry go into one
     * PEM file named by getFilename.
     */
    private void writeCertificateToDir(GatewayNetworkCertificate certificate, Path pathToDir) {
        try {
            String filename = getFilename(certificate);
            Path pathToCertificate = SecurePathUtils.resolvePath(pathToDir, filename);
            try (
                JcaPEMWriter pemWriter = new JcaPEMWriter(
                    Files.newBufferedWriter(
                        pathToCertificate,
                        StandardCharsets.UTF_8
                    )
                )
            ) {
                for (var x509Certificate : certificate) {
                    pemWriter.writeObject(x509Certificate);
                }
                pemWriter.flush();
            }
            log.debugf("Wrote certificate entry: '%s''", pathToCertificate);
        }
        catch (Exception e) {
            log.error("Error writing certificate", e);
        }
    }

    /**
     * Returns empty instead of throwing, so callers treat an unreadable or non-CRL file as absent.
     */
    private Optional<GatewayNetworkCRL> decodeCrlFile(Path pathToCrlFile) {
        try (var is = Files.newInputStream(pathToCrlFile)) {
            // A new factory per call. X.509 CertificateFactory accepts both DER and PEM-encoded
            // input.
            var factory = CertificateFactory.getInstance("X.509");
            // generateCRLs reads every CRL in the stream, matching the multi-block files
            // writeCrlsToDir produces.
            var crls = factory.generateCRLs(is);
            var x509Crls = new GatewayNetworkCRL(
                crls.stream()
                    .filter(X509CRL.class::isInstance)
                    .map(X509CRL.class::cast)
                    .toArray(X509CRL[]::new)
            );
            return Optional.of(x509Crls);
        }
        catch (Exception e) {
            // Logged at debug only, so stray files in a watched directory do not flood the log on
            // every rescan.
            log.debugf("Error decoding CRL file: '%s'", pathToCrlFile, e);
            return Optional.empty();
        }
    }

    /**
     * Decodes every certificate in the file into one GatewayNetworkCertificate, the reverse of
     * writeCertificateToDir. Any failure, including a failed cast, yields empty.
     */
    private Optional<GatewayNetworkCertificate> decodeCertificateFile(Path pathToCertificateFile) {
        try (var is = Files.newInputStream(pathToCertificateFile)) {
            var factory = CertificateFactory.getInstance("X.509");
            // Files holding several certificates, such as a written chain, come back as one entry
            // with all of them.
            var certificates = factory.generateCertificates(is);
            var certificate = new GatewayNetworkCertificate(
                certificates.stream()
                    .map(X509Certificate.class::cast)
                    .toArray(X509Certificate[]::new)
            );
            return Optional.of(certificate);
        }
        catch (Exception e) {
            log.debugf("Error decoding certificate file: '%s'", pathToCertificateFile, e);
            return Optional.empty();
        }
    }

    /**
     * Example: a CRL entry holding one CRL becomes "<thumbprint(8)> x1.crl.pem". Package-private
     * static, so code in the same package can predict the filename.
     */
    static String getFilename(GatewayNetworkCRL crl) {
        var thumbprint = crl.thumbprint(8);
        return String.format(
            "%s x%d.crl.pem",
            thumbprint,
            crl.getCount()
        );
    }

    /**
     * Example: an entry of two certificates whose subject CN is "Gateway A/B" becomes
     * "<thumbprint(8)> [Gateway+A%2FB] x2.crt.pem". Without a CN it is "<thumbprint(8)>
     * x2.crt.pem".
     */
    static String getFilename(GatewayNetworkCertificate certificate) {
        var thumbprint = certificate.thumbprint(8);
        // URL-encoding the common name turns '/' into %2F and spaces into '+', so the name cannot
        // add path separators to the filename.
        var prefix = Optional.of(certificate)
            .flatMap(cert -> cert.getSubjectNameAttribute("CN"))
            .map(subjectCommonName -> URLEncoder.encode(
                subjectCommonName,
                StandardCharsets.UTF_8
            ))
            .map(subjectCommonName -> String.format(
                "%s [%s]",
                thumbprint,
                subjectCommonName
            ))
            .orElse(thumbprint);
        // Re-adding the same entry produces the same name and therefore overwrites the earlier
        // file rather than adding a duplicate.
        return String.format(
            "%s x%d.crt.pem",
            prefix,
            certificate.getCount()
        );
    }

    /**
     * Blocks on the watch service and runs the mapped synchronize method for each signalled key.
     * Those methods take the manager's lock, so a rescan waits while a mutator runs.
     */
    private static class Watcher implements Runnable {

        private final WatchService watchService;
        private final Map<WatchKey, Runnable> watchKeys;
        private final LoggerEx log;

        private Watcher(WatchService watchService, Map<WatchKey, Runnable> watchKeys, LoggerEx log) {
            this.watchService = watchService;
            this.watchKeys = watchKeys;
            this.log = log;
        }

        @Override
        public void run() {
            // Runs until the watch service is closed or a key can no longer be reset.
            while (true) {
                try {
                    // Wait for key to be signaled
                    var key = watchService.take();
                    // Every registered key is in the map. A key that is not in the map is still
                    // reset below.
                    if (watchKeys.containsKey(key)) {
                        var events = key.pollEvents();
                        // An overflow means events were lost. A batch holding only overflow events
                        // triggers no rescan, while any create, delete or modify event does.
                        var synchronize = events.stream()
                            .anyMatch(e -> e.kind() != OVERFLOW);
                        if (synchronize) {
                            var runnable = watchKeys.get(key);
                            runnable.run();
                        }
                    }
                    // A key must be reset to be signalled again. reset returns false once the key
                    // is cancelled or its directory is no longer accessible, and the loop then
                    // stops watching every directory.
                    boolean valid = key.reset();
                    if (!valid) {
                        log.warn("Failed to reset watch key");
                        break;
                    }
                }
                catch (ClosedWatchServiceException e) {
                    // Raised from take() after close() closes the service. It is the normal way
                    // this thread ends.
                    log.info("Watcher got closed");
                    break;
                }
                catch (InterruptedException e) {
                    // The exception clears the thread's interrupt status and the loop continues,
                    // so only closing the watch service or an invalid key ends it.
                    log.error("Watcher interrupted.", e);
                }
            }
        }
    }

    /**
     * Digests only, with no certificate bodies. This is the small form one side sends so the other
     * can work out a Diff. AbstractPullContext reads its fields directly.
     */
    public static class DigestSnapshot implements Serializable {

        @Serial
        private static final long serialVersionUID = 1L;

        /**
         * Each set holds the digests of one category. Equality needs all five sets to be equal.
         */
        private final ImmutableSet<Digest> issuerCerts;
        private final ImmutableSet<GatewayNetworkCRL.Digest> issuerCrls;

        private final ImmutableSet<Digest> trustedCerts;
        private final ImmutableSet<GatewayNetworkCRL.Digest> trustedCrls;

        private final ImmutableSet<Digest> rejectedCerts;

        public DigestSnapshot(
            ImmutableSet<Digest> issuerCerts,
            ImmutableSet<GatewayNetworkCRL.Digest> issuerCrls,
            ImmutableSet<Digest> trustedCerts,
            ImmutableSet<GatewayNetworkCRL.Digest> trustedCrls,
            ImmutableSet<Digest> rejectedCerts
        ) {
            this.issuerCerts = issuerCerts;
            this.issuerCrls = issuerCrls;
            this.trustedCerts = trustedCerts;
            this.trustedCrls = trustedCrls;
            this.rejectedCerts = rejectedCerts;
        }

        /**
         * Value equality over all five sets.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            // getClass rather than instanceof, so a subclass instance never equals a
            // DigestSnapshot.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            var that = (DigestSnapshot) o;
            return Objects.equals(issuerCerts, that.issuerCerts) &&
                Objects.equals(issuerCrls, that.issuerCrls) &&
                Objects.equals(trustedCerts, that.trustedCerts) &&
                Objects.equals(trustedCrls, that.trustedCrls) &&
                Objects.equals(rejectedCerts, that.rejectedCerts);
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                issuerCerts,
                issuerCrls,
                trustedCerts,
                trustedCrls,
                rejectedCerts
            );
        }

        public ImmutableSet<Digest> getIssuerCerts() {
            return issuerCerts;
        }

        public ImmutableSet<GatewayNetworkCRL.Digest> getIssuerCrls() {
            return issuerCrls;
        }

        public ImmutableSet<Digest> getTrustedCerts() {
            return trustedCerts;
        }

        public ImmutableSet<GatewayNetworkCRL.Digest> getTrustedCrls() {
            return trustedCrls;
        }

        public ImmutableSet<Digest> getRejectedCerts() {
            return rejectedCerts;
        }
    }

    /**
     * A complete snapshot of the trust list manager.
     */
    public static class Snapshot implements Serializable {

        @Serial
        private static final long serialVersionUID = 1L;

        /**
         * Full contents per category keyed by digest, copied from the live maps under the lock in
         * snapshot().
         */
        private final ImmutableMap<Digest, GatewayNetworkCertificate> issuerCerts;
        private final ImmutableMap<GatewayNetworkCRL.Digest, GatewayNetworkCRL> issuerCrls;

        private final ImmutableMap<Digest, GatewayNetworkCertificate> trustedCerts;
        private final ImmutableMap<GatewayNetworkCRL.Digest, GatewayNetworkCRL> trustedCrls;

        private final ImmutableMap<Digest, GatewayNetworkCertificate> rejectedCerts;

        private Snapshot(
            ImmutableMap<Digest, GatewayNetworkCertificate> issuerCerts,
            ImmutableMap<GatewayNetworkCRL.Digest, GatewayNetworkCRL> issuerCrls,
            ImmutableMap<Digest, GatewayNetworkCertificate> trustedCerts,
            ImmutableMap<GatewayNetworkCRL.Digest, GatewayNetworkCRL> trustedCrls,
            ImmutableMap<Digest, GatewayNetworkCertificate> rejectedCerts
        ) {
            this.issuerCerts = issuerCerts;
            this.issuerCrls = issuerCrls;
            this.trustedCerts = trustedCerts;
            this.trustedCrls = trustedCrls;
            this.rejectedCerts = rejectedCerts;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            var that = (Snapshot) o;
            return Objects.equals(issuerCerts, that.issuerCerts) &&
                Objects.equals(issuerCrls, that.issuerCrls) &&
                Objects.equals(trustedCerts, that.trustedCerts) &&
                Objects.equals(trustedCrls, that.trustedCrls) &&
                Objects.equals(rejectedCerts, that.rejectedCerts);
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                issuerCerts,
                issuerCrls,
                trustedCerts,
                trustedCrls,
                rejectedCerts
            );
        }

        /**
         * ImmutableMap.keySet is already an ImmutableSet, so the digests are handed over without
         * copying into new sets.
         */
        public DigestSnapshot digests() {
            return new DigestSnapshot(
                issuerCerts.keySet(),
                issuerCrls.keySet(),
                trustedCerts.keySet(),
                trustedCrls.keySet(),
                rejectedCerts.keySet()
            );
        }

        public ImmutableCollection<GatewayNetworkCertificate> getIssuerCerts() {
            return issuerCerts.values();
        }

        public ImmutableCollection<GatewayNetworkCRL> getIssuerCrls() {
            return issuerCrls.values();
        }

        public ImmutableCollection<GatewayNetworkCertificate> getTrustedCerts() {
            return trustedCerts.values();
        }

        public ImmutableCollection<GatewayNetworkCRL> getTrustedCrls() {
            return trustedCrls.values();
        }

        public ImmutableCollection<GatewayNetworkCertificate> getRejectedCerts() {
            return rejectedCerts.values();
        }

        /**
         * Builds a Snapshot from arbitrary collections, keying each entry by its digest.
         */
        public static class Builder {

            private final ImmutableMap.Builder<Digest, GatewayNetworkCertificate> issuerCerts =
                ImmutableMap.builder();
            private final ImmutableMap.Builder<GatewayNetworkCRL.Digest, GatewayNetworkCRL> issuerCrls =
                ImmutableMap.builder();
            private final ImmutableMap.Builder<Digest, GatewayNetworkCertificate> trustedCerts =
                ImmutableMap.builder();
            private final ImmutableMap.Builder<GatewayNetworkCRL.Digest, GatewayNetworkCRL> trustedCrls =
                ImmutableMap.builder();
            private final ImmutableMap.Builder<Digest, GatewayNetworkCertificate> rejectedCerts =
                ImmutableMap.builder();

            /**
             * Two entries with the same digest in one category make build() throw
             * IllegalArgumentException, because ImmutableMap.Builder rejects duplicate keys.
             */
            public Builder addIssuerCerts(Iterable<? extends GatewayNetworkCertificate> issuerCerts) {
                for (var issuerCert : issuerCerts) {
                    this.issuerCerts.put(issuerCert.getDigest(), issuerCert);
                }
                return this;
            }

            public Builder addIssuerCrls(Iterable<? extends GatewayNetworkCRL> issuerCrls) {
                for (var issuerCrl : issuerCrls) {
                    this.issuerCrls.put(issuerCrl.getDigest(), issuerCrl);
                }
                return this;
            }

            public Builder addTrustedCerts(Iterable<? extends GatewayNetworkCertificate> trustedCerts) {
                for (var trustedCert : trustedCerts) {
                    this.trustedCerts.put(trustedCert.getDigest(), trustedCert);
                }
                return this;
            }

            public Builder addTrustedCrls(Iterable<? extends GatewayNetworkCRL> trustedCrls) {
                for (var trustedCrl : trustedCrls) {
                    this.trustedCrls.put(trustedCrl.getDigest(), trustedCrl);
                }
                return this;
            }

            public Builder addRejectedCerts(Iterable<? extends GatewayNetworkCertificate> rejectedCerts) {
                for (var rejectedCert : rejectedCerts) {
                    this.rejectedCerts.put(rejectedCert.getDigest(), rejectedCert);
                }
                return this;
            }

            /**
             * Fails with IllegalArgumentException if any category received a digest twice.
             */
            public Snapshot build() {
                return new Snapshot(
                    issuerCerts.build(),
                    issuerCrls.build(),
                    trustedCerts.build(),
                    trustedCrls.build(),
                    rejectedCerts.build()
                );
            }
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Compares two snapshots category by category. push() uses it to decide which types
         * changed.
         */
        private static class Diff {

            private final Snapshot snapshotA;
            private final Snapshot snapshotB;
            /**
             * A null Boolean means not yet computed. Each comparison runs at most once and is then
             * cached.
             */
            private Boolean issuerCertsChanged;
            private Boolean issuerCrlsChanged;
            private Boolean trustedCertsChanged;
            private Boolean trustedCrlsChanged;
            private Boolean rejectedCertsChanged;

            private Diff(Snapshot snapshotA, Snapshot snapshotB) {
                this.snapshotA = snapshotA;
                this.snapshotB = snapshotB;
            }

            private boolean areIssuerCertsChanged() {
                // ImmutableMap equality checks the same keys with equal values, regardless of
                // insertion order.
                if (issuerCertsChanged == null) {
                    issuerCertsChanged = !Objects.equals(snapshotA.issuerCerts, snapshotB.issuerCerts);
                }
                return issuerCertsChanged;
            }

            private boolean areIssuerCrlsChanged() {
                if (issuerCrlsChanged == null) {
                    issuerCrlsChanged = !Objects.equals(snapshotA.issuerCrls, snapshotB.issuerCrls);
                }
                return issuerCrlsChanged;
            }

            private boolean areTrustedCertsChanged() {
                if (trustedCertsChanged == null) {
                    trustedCertsChanged = !Objects.equals(snapshotA.trustedCerts, snapshotB.trustedCerts);
                }
                return trustedCertsChanged;
            }

            private boolean areTrustedCrlsChanged() {
                if (trustedCrlsChanged == null) {
                    trustedCrlsChanged = !Objects.equals(snapshotA.trustedCrls, snapshotB.trustedCrls);
                }
                return trustedCrlsChanged;
            }

            private boolean areRejectedCertsChanged() {
                if (rejectedCertsChanged == null) {
                    rejectedCertsChanged = !Objects.equals(snapshotA.rejectedCerts, snapshotB.rejectedCerts);
                }
                return rejectedCertsChanged;
            }

            /**
             * Short-circuits at the first changed category, leaving later flags uncomputed.
             */
            private boolean isChanged() {
                return areIssuerCertsChanged() ||
                    areIssuerCrlsChanged() ||
                    areTrustedCertsChanged() ||
                    areTrustedCrlsChanged() ||
                    areRejectedCertsChanged();
            }

            /**
             * Collects every changed category, computing any flag isChanged skipped.
             */
            private EnumSet<Type> getChangedTypes() {
                var types = new HashSet<Type>();
                if (areIssuerCertsChanged()) {
                    types.add(Type.ISSUER_CERT);
                }
                if (areIssuerCrlsChanged()) {
                    types.add(Type.ISSUER_CRL);
                }
                if (areTrustedCertsChanged()) {
                    types.add(Type.TRUSTED_CERT);
                }
                if (areTrustedCrlsChanged()) {
                    types.add(Type.TRUSTED_CRL);
                }
                if (areRejectedCertsChanged()) {
                    types.add(Type.REJECTED_CERT);
                }
                // EnumSet.copyOf throws IllegalArgumentException for an empty non-EnumSet
                // collection, so this must only be called after isChanged() returned true, as
                // push() does.
                return EnumSet.copyOf(types);
            }
        }
    }

    /**
     * Copies all five maps under the lock, so the Snapshot reflects one consistent moment.
     */
    public synchronized Snapshot snapshot() {
        return new Snapshot(
            ImmutableMap.copyOf(issuerCertificates),
            ImmutableMap.copyOf(issuerCrls),
            ImmutableMap.copyOf(trustedCertificates),
            ImmutableMap.copyOf(trustedCrls),
            ImmutableMap.copyOf(rejectedCertificates)
        );
    }

    /**
     * Represents changes to be made to the local directory from the perspective of the remote (requesting) side.
     */
    public static class Diff implements Serializable {

        @Serial
        private static final long serialVersionUID = 1L;

        /**
         * Digests of entries the receiving side should delete, one set per category.
         */
        private final ImmutableSet<GatewayNetworkCertificate.Digest> issuerCertsToRemove;
        private final ImmutableSet<GatewayNetworkCRL.Digest> issuerCrlsToRemove;

        private final ImmutableSet<GatewayNetworkCertificate.Digest> trustedCertsToRemove;
        private final ImmutableSet<GatewayNetworkCRL.Digest> trustedCrlsToRemove;

        private final ImmutableSet<GatewayNetworkCertificate.Digest> rejectedCertsToRemove;

        /**
         * Full entries the receiving side should write. Their set membership relies on the entry
         * types' equals.
         */
        private final ImmutableSet<GatewayNetworkCertificate> issuerCertsToAdd;
        private final ImmutableSet<GatewayNetworkCRL> issuerCrlsToAdd;

        private final ImmutableSet<GatewayNetworkCertificate> trustedCertsToAdd;
        private final ImmutableSet<GatewayNetworkCRL> trustedCrlsToAdd;

        private final ImmutableSet<GatewayNetworkCertificate> rejectedCertsToAdd;

        private Diff(
            ImmutableSet<GatewayNetworkCertificate.Digest> issuerCertsToRemove,
            ImmutableSet<GatewayNetworkCRL.Digest> issuerCrlsToRemove,
            ImmutableSet<GatewayNetworkCertificate.Digest> trustedCertsToRemove,
            ImmutableSet<GatewayNetworkCRL.Digest> trustedCrlsToRemove,
            ImmutableSet<GatewayNetworkCertificate.Digest> rejectedCertsToRemove,
            ImmutableSet<GatewayNetworkCertificate> issuerCertsToAdd,
            ImmutableSet<GatewayNetworkCRL> issuerCrlsToAdd,
            ImmutableSet<GatewayNetworkCertificate> trustedCertsToAdd,
            ImmutableSet<GatewayNetworkCRL> trustedCrlsToAdd,
            ImmutableSet<GatewayNetworkCertificate> rejectedCertsToAdd
        ) {
            this.issuerCertsToRemove = issuerCertsToRemove;
            this.issuerCrlsToRemove = issuerCrlsToRemove;
            this.trustedCertsToRemove = trustedCertsToRemove;
            this.trustedCrlsToRemove = trustedCrlsToRemove;
            this.rejectedCertsToRemove = rejectedCertsToRemove;
            this.issuerCertsToAdd = issuerCertsToAdd;
            this.issuerCrlsToAdd = issuerCrlsToAdd;
            this.trustedCertsToAdd = trustedCertsToAdd;
            this.trustedCrlsToAdd = trustedCrlsToAdd;
            this.rejectedCertsToAdd = rejectedCertsToAdd;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            var diff = (Diff) o;
            return Objects.equals(issuerCertsToRemove, diff.issuerCertsToRemove) &&
                Objects.equals(issuerCrlsToRemove, diff.issuerCrlsToRemove) &&
                Objects.equals(trustedCertsToRemove, diff.trustedCertsToRemove) &&
                Objects.equals(trustedCrlsToRemove, diff.trustedCrlsToRemove) &&
                Objects.equals(rejectedCertsToRemove, diff.rejectedCertsToRemove) &&
                Objects.equals(issuerCertsToAdd, diff.issuerCertsToAdd) &&
                Objects.equals(issuerCrlsToAdd, diff.issuerCrlsToAdd) &&
                Objects.equals(trustedCertsToAdd, diff.trustedCertsToAdd) &&
                Objects.equals(trustedCrlsToAdd, diff.trustedCrlsToAdd) &&
                Objects.equals(rejectedCertsToAdd, diff.rejectedCertsToAdd);
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                issuerCertsToRemove,
                issuerCrlsToRemove,
                trustedCertsToRemove,
                trustedCrlsToRemove,
                rejectedCertsToRemove,
                issuerCertsToAdd,
                issuerCrlsToAdd,
                trustedCertsToAdd,
                trustedCrlsToAdd,
                rejectedCertsToAdd
            );
        }

        public ImmutableSet<GatewayNetworkCertificate.Digest> getIssuerCertsToRemove() {
            return issuerCertsToRemove;
        }

        public ImmutableSet<GatewayNetworkCRL.Digest> getIssuerCrlsToRemove() {
            return issuerCrlsToRemove;
        }

        public ImmutableSet<GatewayNetworkCertificate.Digest> getTrustedCertsToRemove() {
            return trustedCertsToRemove;
        }

        public ImmutableSet<GatewayNetworkCRL.Digest> getTrustedCrlsToRemove() {
            return trustedCrlsToRemove;
        }

        public ImmutableSet<GatewayNetworkCertificate.Digest> getRejectedCertsToRemove() {
            return rejectedCertsToRemove;
        }

        public ImmutableSet<GatewayNetworkCertificate> getIssuerCertsToAdd() {
            return issuerCertsToAdd;
        }

        public ImmutableSet<GatewayNetworkCRL> getIssuerCrlsToAdd() {
            return issuerCrlsToAdd;
        }

        public ImmutableSet<GatewayNetworkCertificate> getTrustedCertsToAdd() {
            return trustedCertsToAdd;
        }

        public ImmutableSet<GatewayNetworkCRL> getTrustedCrlsToAdd() {
            return trustedCrlsToAdd;
        }

        public ImmutableSet<GatewayNetworkCertificate> getRejectedCertsToAdd() {
            return rejectedCertsToAdd;
        }

        /**
         * ImmutableSet builders quietly drop repeated elements, unlike the Snapshot builder's
         * maps, which throw on a repeated digest.
         */
        public static class Builder {

            private final ImmutableSet.Builder<GatewayNetworkCertificate.Digest> issuerCertsToRemove =
                ImmutableSet.builder();
            private final ImmutableSet.Builder<GatewayNetworkCRL.Digest> issuerCrlsToRemove =
                ImmutableSet.builder();

            private final ImmutableSet.Builder<GatewayNetworkCertificate.Digest> trustedCertsToRemove =
                ImmutableSet.builder();
            private final ImmutableSet.Builder<GatewayNetworkCRL.Digest> trustedCrlsToRemove =
                ImmutableSet.builder();

            private final ImmutableSet.Builder<GatewayNetworkCertificate.Digest> rejectedCertsToRemove =
                ImmutableSet.builder();

            private final ImmutableSet.Builder<GatewayNetworkCertificate> issuerCertsToAdd =
                ImmutableSet.builder();
            private final ImmutableSet.Builder<GatewayNetworkCRL> issuerCrlsToAdd =
                ImmutableSet.builder();

            private final ImmutableSet.Builder<GatewayNetworkCertificate> trustedCertsToAdd =
                ImmutableSet.builder();
            private final ImmutableSet.Builder<GatewayNetworkCRL> trustedCrlsToAdd =
                ImmutableSet.builder();

            private final ImmutableSet.Builder<GatewayNetworkCertificate> rejectedCertsToAdd =
                ImmutableSet.builder();

            private Builder() {
            }

            /**
             * Copy constructor: starts from an existing Diff so further removals or additions can
             * be layered on.
             */
            private Builder(Diff diff) {
                issuerCertsToRemove.addAll(diff.getIssuerCertsToRemove());
                issuerCrlsToRemove.addAll(diff.getIssuerCrlsToRemove());
                trustedCertsToRemove.addAll(diff.getTrustedCertsToRemove());
                trustedCrlsToRemove.addAll(diff.getTrustedCrlsToRemove());
                rejectedCertsToRemove.addAll(diff.getRejectedCertsToRemove());
                issuerCertsToAdd.addAll(diff.getIssuerCertsToAdd());
                issuerCrlsToAdd.addAll(diff.getIssuerCrlsToAdd());
                trustedCertsToAdd.addAll(diff.getTrustedCertsToAdd());
                trustedCrlsToAdd.addAll(diff.getTrustedCrlsToAdd());
                rejectedCertsToAdd.addAll(diff.getRejectedCertsToAdd());
            }

            public Builder removeIssuerCert(GatewayNetworkCertificate.Digest digest) {
                issuerCertsToRemove.add(digest);
                return this;
            }

            public Builder removeIssuerCerts(List<GatewayNetworkCertificate.Digest> digests) {
                issuerCertsToRemove.addAll(digests);
                return this;
            }

            public Builder removeIssuerCrl(GatewayNetworkCRL.Digest digest) {
                issuerCrlsToRemove.add(digest);
                return this;
            }

            public Builder removeIssuerCrls(List<GatewayNetworkCRL.Digest> digests) {
                issuerCrlsToRemove.addAll(digests);
                return this;
            }

            public Builder removeTrustedCert(GatewayNetworkCertificate.Digest digest) {
                trustedCertsToRemove.add(digest);
                return this;
            }

            public Builder removeTrustedCerts(List<GatewayNetworkCertificate.Digest> digests) {
                trustedCertsToRemove.addAll(digests);
                return this;
            }

            public Builder removeTrustedCrl(GatewayNetworkCRL.Digest digest) {
                trustedCrlsToRemove.add(digest);
                return this;
            }

            public Builder removeTrustedCrls(List<GatewayNetworkCRL.Digest> digests) {
                trustedCrlsToRemove.addAll(digests);
                return this;
            }

            public Builder removeRejectedCert(GatewayNetworkCertificate.Digest digest) {
                rejectedCertsToRemove.add(digest);
                return this;
            }

            public Builder removeRejectedCerts(List<GatewayNetworkCertificate.Digest> digests) {
                rejectedCertsToRemove.addAll(digests);
                return this;
            }

            public Builder addIssuerCert(GatewayNetworkCertificate certificate) {
                issuerCertsToAdd.add(certificate);
                return this;
            }

            public Builder addIssuerCerts(List<GatewayNetworkCertificate> certificates) {
                issuerCertsToAdd.addAll(certificates);
                return this;
            }

            public Builder addIssuerCrl(GatewayNetworkCRL crl) {
                issuerCrlsToAdd.add(crl);
                return this;
            }

            public Builder addIssuerCrls(List<GatewayNetworkCRL> crls) {
                issuerCrlsToAdd.addAll(crls);
                return this;
            }

            public Builder addTrustedCert(GatewayNetworkCertificate certificate) {
                trustedCertsToAdd.add(certificate);
                return this;
            }

            public Builder addTrustedCerts(List<GatewayNetworkCertificate> certificates) {
                trustedCertsToAdd.addAll(certificates);
                return this;
            }

            public Builder addTrustedCrl(GatewayNetworkCRL crl) {
                trustedCrlsToAdd.add(crl);
                return this;
            }

            public Builder addTrustedCrls(List<GatewayNetworkCRL> crls) {
                trustedCrlsToAdd.addAll(crls);
                return this;
            }

            public Builder addRejectedCert(GatewayNetworkCertificate certificate) {
                rejectedCertsToAdd.add(certificate);
                return this;
            }

            public Builder addRejectedCerts(List<GatewayNetworkCertificate> certificates) {
                rejectedCertsToAdd.addAll(certificates);
                return this;
            }

            /**
             * Each category becomes an immutable set in the order its elements were first added.
             */
            public Diff build() {
                return new Diff(
                    issuerCertsToRemove.build(),
                    issuerCrlsToRemove.build(),
                    trustedCertsToRemove.build(),
                    trustedCrlsToRemove.build(),
                    rejectedCertsToRemove.build(),
                    issuerCertsToAdd.build(),
                    issuerCrlsToAdd.build(),
                    trustedCertsToAdd.build(),
                    trustedCrlsToAdd.build(),
                    rejectedCertsToAdd.build()
                );
            }
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * A null Diff is treated like no prior diff and gives an empty builder.
         */
        public static Builder builder(Diff diff) {
            return diff == null ? builder() : new Builder(diff);
        }
    }

    /**
     * Sealed so the only implementation is the manager's own. pull(Function) therefore always
     * hands callers views of this manager's maps.
     */
    public sealed interface SnapshotContext permits InternalSnapshotContext {

        Map<Digest, GatewayNetworkCertificate> issuerCerts();

        Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> issuerCrls();

        Map<Digest, GatewayNetworkCertificate> trustedCerts();

        Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> trustedCrls();

        Map<Digest, GatewayNetworkCertificate> rejectedCerts();
    }

    /**
     * Inner class that reads the enclosing manager's maps live. unmodifiableMap gives read-only
     * views, not copies, so they show later changes if kept past the call.
     */
    private final class InternalSnapshotContext implements SnapshotContext {

        @Override
        public Map<Digest, GatewayNetworkCertificate> issuerCerts() {
            // Writes through this view throw UnsupportedOperationException. Reads see the current
            // map.
            return unmodifiableMap(issuerCertificates);
        }

        @Override
        public Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> issuerCrls() {
            return unmodifiableMap(issuerCrls);
        }

        @Override
        public Map<Digest, GatewayNetworkCertificate> trustedCerts() {
            return unmodifiableMap(trustedCertificates);
        }

        @Override
        public Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> trustedCrls() {
            return unmodifiableMap(trustedCrls);
        }

        @Override
        public Map<Digest, GatewayNetworkCertificate> rejectedCerts() {
            return unmodifiableMap(rejectedCertificates);
        }
    }

    /**
     * Pairs the remote side's digests with the local entries. pull(PullContext) needs nothing else
     * to compute a Diff.
     */
    public interface PullContext {

        Set<Digest> remoteIssuerCertDigests();

        Set<GatewayNetworkCRL.Digest> remoteIssuerCrlDigests();

        Set<Digest> remoteTrustedCertDigests();

        Set<GatewayNetworkCRL.Digest> remoteTrustedCrlDigests();

        Set<Digest> remoteRejectedCertDigests();

        Map<Digest, GatewayNetworkCertificate> localIssuerCerts();

        Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> localIssuerCrls();

        Map<Digest, GatewayNetworkCertificate> localTrustedCerts();

        Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> localTrustedCrls();

        Map<Digest, GatewayNetworkCertificate> localRejectedCerts();
    }

    /**
     * Supplies the remote half from a DigestSnapshot. Subclasses provide the local maps, for
     * instance from the SnapshotContext passed to pull(Function).
     */
    public static abstract class AbstractPullContext implements PullContext {

        private final DigestSnapshot remoteDigests;

        protected AbstractPullContext(DigestSnapshot remoteDigests) {
            // Fails fast with NullPointerException, so pull never runs against missing remote
            // digests.
            this.remoteDigests = requireNonNull(remoteDigests, "remoteDigests cannot be null");
        }

        @Override
        public Set<Digest> remoteIssuerCertDigests() {
            return remoteDigests.issuerCerts;
        }

        @Override
        public Set<GatewayNetworkCRL.Digest> remoteIssuerCrlDigests() {
            return remoteDigests.issuerCrls;
        }

        @Override
        public Set<Digest> remoteTrustedCertDigests() {
            return remoteDigests.trustedCerts;
        }

        @Override
        public Set<GatewayNetworkCRL.Digest> remoteTrustedCrlDigests() {
            return remoteDigests.trustedCrls;
        }

        @Override
        public Set<Digest> remoteRejectedCertDigests() {
            return remoteDigests.rejectedCerts;
        }
    }

    /**
     * Returns the manager's live concurrent maps without wrapping. pull only reads them, and it
     * does so while the manager's lock is held.
     */
    private final class InternalPullContext extends AbstractPullContext {

        private InternalPullContext(DigestSnapshot remoteDigests) {
            super(remoteDigests);
        }

        @Override
        public Map<Digest, GatewayNetworkCertificate> localIssuerCerts() {
            // The live map, not a copy. Callers must not hold onto it past the pull call.
            return issuerCertificates;
        }

        @Override
        public Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> localIssuerCrls() {
            return issuerCrls;
        }

        @Override
        public Map<Digest, GatewayNetworkCertificate> localTrustedCerts() {
            return trustedCertificates;
        }

        @Override
        public Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> localTrustedCrls() {
            return trustedCrls;
        }

        @Override
        public Map<Digest, GatewayNetworkCertificate> localRejectedCerts() {
            return rejectedCertificates;
        }
    }

    /**
     * Take a pull context, consisting of the remote digests and the local entries, and return a diff that brings the
     * remote side in line with the local directory.
     *
     * @param pullContext the pull context which provides the remote digests and the local entries
     * @return the computed diff to send to the remote
     */
    private static Diff pull(PullContext pullContext) {
        // Example: remote issuer digests {A, B} and local issuer digests {B, C} give
        // issuerCertsToRemove {A} and issuerCertsToAdd holding C's full certificate. Digest B is
        // common to both sides and appears in neither.
        var remoteIssuerCertDigests = pullContext.remoteIssuerCertDigests();
        var localIssuerCerts = pullContext.localIssuerCerts();
        // keySet and Sets.difference are live views. immutableCopy and toImmutableSet fix the
        // results before returning.
        var localIssuerCertDigests = localIssuerCerts.keySet();
        // Which remote issuer certificates need to be removed
        var issuerCertsToRemove = Sets.difference(remoteIssuerCertDigests, localIssuerCertDigests)
            .immutableCopy();
        // Which local issuer certificates need to be added
        var issuerCertsToAdd = Sets.difference(localIssuerCertDigests, remoteIssuerCertDigests)
            .stream()
            .map(localIssuerCerts::get)
            .collect(toImmutableSet());

        // Same two-way difference for issuer CRLs.
        var remoteIssuerCrlDigests = pullContext.remoteIssuerCrlDigests();
        var localIssuerCrls = pullContext.localIssuerCrls();
        var localIssuerCrlDigests = localIssuerCrls.keySet();
        // Which remote issuer CRLs need to be removed
        var issuerCrlsToRemove = Sets.difference(remoteIssuerCrlDigests, localIssuerCrlDigests)
            .immutableCopy();
        // Which local issuer CRLs need to be added
        var issuerCrlsToAdd = Sets.difference(localIssuerCrlDigests, remoteIssuerCrlDigests)
            .stream()
            .map(localIssuerCrls::get)
            .collect(toImmutableSet());

        // Same two-way difference for trusted certificates, mapping added digests back to local
        // entries.
        var remoteTrustedCertDigests = pullContext.remoteTrustedCertDigests();
        var localTrustedCerts = pullContext.localTrustedCerts();
        var localTrustedCertDigests = localTrustedCerts.keySet();
        // Which remote trusted certificates need to be removed
        var trustedCertsToRemove = Sets.difference(remoteTrustedCertDigests, localTrustedCertDigests)
            .immutableCopy();
        // Which local trusted certificates need to be added
        var trustedCertsToAdd = Sets.difference(localTrustedCertDigests, remoteTrustedCertDigests)
            .stream()
            .map(localTrustedCerts::get)
            .collect(toImmutableSet());

        // Same two-way difference for trusted CRLs.
        var remoteTrustedCrlDigests = pullContext.remoteTrustedCrlDigests();
        var localTrustedCrls = pullContext.localTrustedCrls();
        var localTrustedCrlDigests = localTrustedCrls.keySet();
        // Which remote trusted CRLs need to be removed
        var trustedCrlsToRemove = Sets.difference(remoteTrustedCrlDigests, localTrustedCrlDigests)
            .immutableCopy();
        // Which local trusted CRLs need to be added
        var trustedCrlsToAdd = Sets.difference(localTrustedCrlDigests, remoteTrustedCrlDigests)
            .stream()
            .map(localTrustedCrls::get)
            .collect(toImmutableSet());

        // Same two-way difference for rejected certificates.
        var remoteRejectedCertDigests = pullContext.remoteRejectedCertDigests();
        var localRejectedCerts = pullContext.localRejectedCerts();
        var localRejectedCertDigests = localRejectedCerts.keySet();
        // Which remote rejected certificates need to be removed
        var rejectedCertsToRemove = Sets.difference(remoteRejectedCertDigests, localRejectedCertDigests)
            .immutableCopy();
        // Which local rejected certificates need to be added
        var rejectedCertsToAdd = Sets.difference(localRejectedCertDigests, remoteRejectedCertDigests)
            .stream()
            .map(localRejectedCerts::get)
            .collect(toImmutableSet());

        // The remove and add sets of a category never share a digest, since each comes from the
        // opposite difference.
        return new Diff(
            issuerCertsToRemove,
            issuerCrlsToRemove,
            trustedCertsToRemove,
            trustedCrlsToRemove,
            rejectedCertsToRemove,
            issuerCertsToAdd,
            issuerCrlsToAdd,
            trustedCertsToAdd,
            trustedCrlsToAdd,
            rejectedCertsToAdd
        );
    }

    /**
     * Generate a diff against the digests of a remote.
     *
     * @param remoteDigests snapshot containing only remote digests
     * @return diff that brings the remote in line with the local directory
     */
    public synchronized Diff pull(DigestSnapshot remoteDigests) {
        // Holding the lock keeps the manager's own mutators and rescans from changing the live
        // maps while the differences are computed.
        return pull(new InternalPullContext(remoteDigests));
    }

    /**
     * Generate a diff against a remote using the provided function to build the pull context from which the diff
     * between the remote digests and the local directory is computed.
     *
     * @param pullContextFunction function that builds a pull context from the local directory
     * @return diff that brings the remote in line with the local directory
     */
    public synchronized Diff pull(Function<SnapshotContext, ? extends PullContext> pullContextFunction) {
        // The function runs under the lock. It builds its PullContext from this manager's
        // read-only map views, so what it reads cannot change from this manager's side during the
        // call.
        return pull(pullContextFunction.apply(new InternalSnapshotContext()));
    }

    /**
     * Apply a diff generated by a remote (using a variation of {@link #pull(Function)}) to the local directory.
     */
    public synchronized void push(Diff diff) {
        /*
            Snapshot here is used to compute change type (i.e., Type enum). It is used to determine which change
            events are to be fired at the end of this method.
         */
        var oldSnapshot = snapshot();

        // Rejected removals and additions only touch disk, so this flag defers their single rescan
        // to the end.
        var syncRejectedCerts = false;

        // Removals come before additions. An entry in both a remove and an add set is therefore
        // deleted and then written again.
        if (!diff.issuerCertsToRemove.isEmpty()) {
            doRemoveIssuerCertificates(diff.issuerCertsToRemove.toArray(Digest[]::new));
            // Synchronization has to occur after each remove* method when removing files, otherwise the change event
            // will stay unfired.
            doSynchronizeIssuerCerts();
        }

        // Each non-rejected removal is followed by a rescan without events, so the maps match disk
        // before adds write into them.
        if (!diff.issuerCrlsToRemove.isEmpty()) {
            doRemoveIssuerCrls(diff.issuerCrlsToRemove.toArray(GatewayNetworkCRL.Digest[]::new));
            doSynchronizeIssuerCrls();
        }

        if (!diff.trustedCertsToRemove.isEmpty()) {
            doRemoveTrustedCertificates(diff.trustedCertsToRemove.toArray(Digest[]::new));
            doSynchronizeTrustedCerts();
        }

        if (!diff.trustedCrlsToRemove.isEmpty()) {
            doRemoveTrustedCrls(diff.trustedCrlsToRemove.toArray(GatewayNetworkCRL.Digest[]::new));
            doSynchronizeTrustedCrls();
        }

        // No rescan yet: the rejected map is refreshed once after both rejected removals and
        // additions.
        if (!diff.rejectedCertsToRemove.isEmpty()) {
            doRemoveRejectedCertificates(diff.rejectedCertsToRemove.toArray(Digest[]::new));
            syncRejectedCerts = true;
        }

        // Adds go through the do-variants, which put entries into the maps directly and fire
        // nothing. The combined event at the end covers them.
        if (!diff.issuerCertsToAdd.isEmpty()) {
            doAddIssuerCertificates(diff.issuerCertsToAdd.toArray(GatewayNetworkCertificate[]::new));
        }

        if (!diff.issuerCrlsToAdd.isEmpty()) {
            doAddIssuerCrls(diff.issuerCrlsToAdd.toArray(GatewayNetworkCRL[]::new));
        }

        if (!diff.trustedCertsToAdd.isEmpty()) {
            doAddTrustedCertificates(diff.trustedCertsToAdd.toArray(GatewayNetworkCertificate[]::new));
        }

        if (!diff.trustedCrlsToAdd.isEmpty()) {
            doAddTrustedCrls(diff.trustedCrlsToAdd.toArray(GatewayNetworkCRL[]::new));
        }

        // Adding rejected certificates prunes the oldest files first, so a large push can delete
        // existing rejected files to stay within 128.
        if (!diff.rejectedCertsToAdd.isEmpty()) {
            doAddRejectedCertificates(diff.rejectedCertsToAdd.toArray(GatewayNetworkCertificate[]::new));
            syncRejectedCerts = true;
        }

        // Rejected certs are only written to or removed from disk above, so their in-memory map is refreshed once
        // here.

        if (syncRejectedCerts) {
            // One rescan picks up rejected deletions, prunes and writes together.
            doSynchronizeRejectedCerts();
        }

        // Compares against the snapshot taken at entry. Steps that changed nothing do not count.
        var newSnapshot = snapshot();
        // The private Snapshot.Diff, not the public Diff being applied.
        var snapshotDiff = new Snapshot.Diff(oldSnapshot, newSnapshot);
        if (snapshotDiff.isChanged()) {
            // One event carrying every changed type, instead of one per category. Each listener is
            // called once if any of its supported types changed.
            fireChangeEvent(snapshotDiff.getChangedTypes());
        }
    }
}
