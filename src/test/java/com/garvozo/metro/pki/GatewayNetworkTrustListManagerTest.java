/*
 * These tests drive GatewayNetworkTrustListManager on a temporary folder, with a single-thread
 * executor that runs its change events. Because that executor is single-threaded, settle submits
 * an empty task and waits on it, which proves every event queued before it has run. drain relies
 * on this before reading and resetting the per-type counters. Each manager made through manager is
 * tracked and closed after the test, before the executor is shut down. The tests cover adding and
 * removing each kind of entry, the cap on rejected certificates, and bringing one manager in line
 * with another through pull and push.
 */
package com.garvozo.metro.pki;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garvozo.metro.pki.GatewayNetworkTrustListManager.Type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GatewayNetworkTrustListManagerTest {

    @TempDir
    Path dir;

    /**
     * One thread means events run in submission order, and an empty task queued after them
     * completes only once they have all run.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds every manager made by manager, including a second one on the same folder, so close can
     * close them all.
     */
    private final List<GatewayNetworkTrustListManager> managers = new ArrayList<>();

    private GatewayNetworkTrustListManager manager(String name) throws Exception {
        // The folder is dir.resolve(name), so two managers made with the same name share their
        // files.
        var manager = new GatewayNetworkTrustListManager(executor, dir.resolve(name), Thread::new, name);
        managers.add(manager);
        return manager;
    }

    @AfterEach
    void close() throws Exception {
        for (var manager : managers) {
            manager.close();
        }
        // shutdownNow discards any event still queued that no test drained.
        executor.shutdownNow();
    }

    /**
     * The events that reached one listener per type, once the executor has run what is queued so far.
     */
    private Map<Type, Integer> drain(Map<Type, AtomicInteger> counts) throws Exception {
        settle();
        Map<Type, Integer> result = new ConcurrentHashMap<>();
        counts.forEach((type, count) -> {
            // Types with no events are left out, so an empty map means nothing arrived;
            // getAndSet(0) clears each counter so the next drain sees only new events.
            if (count.get() > 0) {
                result.put(type, count.getAndSet(0));
            }
        });
        return result;
    }

    /**
     * Waits until the executor has run the change events queued so far.
     */
    private void settle() throws Exception {
        // The ten-second bound turns a stuck event into a TimeoutException instead of a hung test.
        executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private static long files(Path folder) throws Exception {
        // Files.list keeps the directory open until its stream is closed, hence the
        // try-with-resources.
        try (Stream<Path> files = Files.list(folder)) {
            return files.count();
        }
    }

    @Test
    void addsAndRemovesEachKindOnDiskAndTellsItsListeners() throws Exception {
        var manager = manager("trust");
        Map<Type, AtomicInteger> counts = new ConcurrentHashMap<>();
        // One listener per type, each supporting only that type through EnumSet.of, so a counter
        // rises only for events of its own type.
        for (Type type : Type.values()) {
            AtomicInteger count = counts.computeIfAbsent(type, t -> new AtomicInteger());
            manager.addChangeListener(new GatewayNetworkTrustListManager.ChangeListener() {
                @Override
                public Collection<Type> getSupportedTypes() {
                    return EnumSet.of(type);
                }

                @Override
                public void handle(GatewayNetworkTrustListManager.ChangeEvent event) {
                    count.incrementAndGet();
                }
            });
        }
        TestCerts.Issued ca = TestCerts.ca("ca");
        TestCerts.Issued leaf = TestCerts.issue("a leaf", ca, false);
        // A CRL of the CA revoking the leaf, used for both the trusted and the issuer CRL lists.
        var crl = new GatewayNetworkCRL(TestCerts.crl(ca, leaf.cert()));

        // One call per kind, so each of the five types is expected to count exactly one event.
        manager.addTrustedCertificateChain(leaf.cert(), ca.cert());
        manager.addIssuerCertificates(ca.cert());
        manager.addTrustedCrl(crl);
        manager.addIssuerCrl(crl);
        manager.addRejectedCertificates(leaf.cert());
        assertEquals(Map.of(Type.TRUSTED_CERT, 1, Type.ISSUER_CERT, 1, Type.TRUSTED_CRL, 1, Type.ISSUER_CRL, 1,
            Type.REJECTED_CERT, 1), drain(counts));

        var chain = new GatewayNetworkCertificate(leaf.cert(), ca.cert());
        var caOnly = new GatewayNetworkCertificate(ca.cert());
        // The trusted set holds both the whole chain and the CA alone, while the issuer set holds
        // only the CA and the rejected set only the leaf.
        assertEquals(Set.of(chain, caOnly), manager.getTrustedCertificates());
        assertEquals(Set.of(caOnly), manager.getIssuerCertificates());
        assertEquals(Set.of(crl), manager.getTrustedCrls());
        assertEquals(Set.of(crl), manager.getIssuerCrls());
        assertEquals(Set.of(new GatewayNetworkCertificate(leaf.cert())), manager.getRejectedCertificates());
        assertTrue(Files.exists(manager.getPathToTrustedCertsDir().resolve(
            GatewayNetworkTrustListManager.getFilename(chain))));
        // The common name "a leaf" appears in the file name as "[a+leaf]".
        assertTrue(GatewayNetworkTrustListManager.getFilename(chain).endsWith(" [a+leaf] x2.crt.pem"));
        assertEquals(1, files(manager.getPathToIssuerCrlDir()));

        // adding what is there already changes nothing
        manager.addTrustedCertificate(chain);
        // Re-adding the same chain queues no event, so drain returns an empty map.
        assertEquals(Map.of(), drain(counts));

        // a second manager on the same folder reads what the first wrote
        var snapshot = manager.snapshot();
        // The second manager reads the same "trust" folder, so its snapshot equals the first
        // one's.
        assertEquals(snapshot, manager("trust").snapshot());
        assertEquals(Set.of(chain.getDigest(), caOnly.getDigest()), snapshot.digests().getTrustedCerts());

        assertTrue(manager.removeTrustedCertificate(chain.getDigest()));
        // A second removal of the same digest returns false because the entry is already gone.
        assertFalse(manager.removeTrustedCertificate(chain.getDigest()));
        assertTrue(manager.removeIssuerCertificate(caOnly.getDigest()));
        assertTrue(manager.removeTrustedCrl(crl.getDigest()));
        assertTrue(manager.removeIssuerCrl(crl.getDigest()));
        // removeRejectedCertificates returns a count, here 1 for the single rejected leaf.
        assertEquals(1, manager.removeRejectedCertificates(new GatewayNetworkCertificate(leaf.cert()).getDigest()));
        // Removing the CA's issuer entry leaves its trusted entry in place.
        assertEquals(Set.of(caOnly), manager.getTrustedCertificates());
        // Both folders end up empty, so removal deletes the files as well.
        assertEquals(0, files(manager.getPathToIssuerCrlDir()) + files(manager.getPathToRejectedDir()));
        assertEquals(Map.of(Type.TRUSTED_CERT, 1, Type.ISSUER_CERT, 1, Type.TRUSTED_CRL, 1, Type.ISSUER_CRL, 1,
            Type.REJECTED_CERT, 1), drain(counts));
        // The snapshot taken before the removals no longer matches.
        assertNotEquals(snapshot, manager.snapshot());
    }

    @Test
    void rejectedCertificatesAreCappedByDroppingTheOldest() throws Exception {
        var manager = manager("trust");
        var keys = TestCerts.keys();
        // Two more than the cap, so the second add has to drop two.
        var rejected = new GatewayNetworkCertificate[GatewayNetworkTrustListManager.MAX_REJECTED_CERTIFICATES + 2];
        for (int i = 0; i < rejected.length; i++) {
            // Each certificate is self-signed with one shared key pair; the serial counter and the
            // distinct names keep the certificates apart.
            rejected[i] = new GatewayNetworkCertificate(TestCerts.sign("rejected-" + i, keys, null, false));
        }
        // Fills the rejected list exactly to the cap.
        manager.addRejectedCertificates(Arrays.copyOf(rejected, rejected.length - 2));
        // Backdating the file of entry 5 to the epoch makes it the oldest by modification time, so
        // it must be dropped when the next two push the count over the cap.
        Files.setLastModifiedTime(manager.getPathToRejectedDir().resolve(
            GatewayNetworkTrustListManager.getFilename(rejected[5])), FileTime.fromMillis(0));
        manager.addRejectedCertificates(rejected[rejected.length - 2], rejected[rejected.length - 1]);

        var kept = manager.getRejectedCertificates();
        assertEquals(GatewayNetworkTrustListManager.MAX_REJECTED_CERTIFICATES, kept.size());
        // The folder holds as many files as the list, so dropped entries are also deleted on disk.
        assertEquals(kept.size(), files(manager.getPathToRejectedDir()));
        assertFalse(kept.contains(rejected[5]));
        assertTrue(kept.containsAll(List.of(rejected[rejected.length - 2], rejected[rejected.length - 1])));
    }

    @Test
    void aPulledDiffBringsAnotherManagerInLine() throws Exception {
        var local = manager("local");
        var remote = manager("remote");
        TestCerts.Issued ca = TestCerts.ca("ca");
        TestCerts.Issued leaf = TestCerts.issue("leaf", ca, false);
        local.addTrustedCertificateChain(leaf.cert(), ca.cert());
        local.addIssuerCertificates(ca.cert());
        local.addTrustedCrl(new GatewayNetworkCRL(TestCerts.crl(ca, leaf.cert())));
        local.addIssuerCrl(new GatewayNetworkCRL(TestCerts.crl(ca)));
        local.addRejectedCertificates(TestCerts.ca("rejected").cert());
        remote.addTrustedCertificates(TestCerts.ca("only-remote").cert());
        remote.addIssuerCrl(new GatewayNetworkCRL(TestCerts.crl(TestCerts.ca("other"))));
        remote.addRejectedCertificates(leaf.cert());
        AtomicInteger events = new AtomicInteger();
        // Lets the setup's events run before the listener is attached, so events counts only what
        // push causes.
        settle();
        remote.addChangeListener(event -> events.incrementAndGet());
        assertNotEquals(local.snapshot(), remote.snapshot());

        // pull compares local content with the remote digests and yields what remote must add and
        // remove: the chain and the CA alone on the trusted side, and removal of the leaf rejected
        // only on remote.
        var diff = local.pull(remote.snapshot().digests());
        assertEquals(2, diff.getTrustedCertsToAdd().size());
        assertEquals(Set.of(new GatewayNetworkCertificate(leaf.cert()).getDigest()), diff.getRejectedCertsToRemove());
        remote.push(diff);

        assertEquals(local.snapshot(), remote.snapshot());
        // Once push has applied the diff, pulling again yields an empty Diff.
        assertEquals(GatewayNetworkTrustListManager.Diff.builder().build(), local.pull(remote.snapshot().digests()));
        settle();
        // Exactly one event is expected for the whole push, although it changed several kinds.
        assertEquals(1, events.get());
    }
}
