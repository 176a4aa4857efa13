/*
 * Sends and rebuilds a file in parts. On encode, the header bytes in bis are followed by the local
 * file, read from the invocation's start byte onward. On decode, each received stream is saved as
 * a numbered chunk under tmpdir/metro/<fileUuid>. All chunks in that folder are then joined into
 * the target file, and the chunks are deleted. The chunk folder on disk is the only state shared
 * between calls for the same UUID.
 */
package com.garvozo.metro.impl.codecs;

import com.garvozo.metro.api.codecs.FileStreamAwareObject;
import com.garvozo.metro.impl.services.PartialFileStreamInvocation;
import com.garvozo.metro.utils.IOUtils;
import com.garvozo.metro.utils.MetroFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

public class PartialFileStreamCodec extends FileStreamCodec {

    public static final String ID = "_partialfile_";

    /**
     * Matches the chunk names written by decodeInternal, for example "report.pdf.part.3", and no
     * other names in the chunk folder.
     */
    public static final String PARTIAL_FILE_MATCH = ".*\\.part\\.\\d+$";
    private static final Logger logger = Logger.getLogger("metro.Codecs.PartialFileStreamCodec");

    @Override
    public String getId() {return ID;}

    @Override
    InputStream encodeInternal(Object data, FileStreamAwareObject fs, ByteArrayInputStream bis) throws Exception {
        // The payload must be a PartialFileStreamInvocation, or the cast throws. Its start byte
        // sets where reading of the local file begins.
        PartialFileStreamInvocation pf = (PartialFileStreamInvocation) data;
        String filePath = fs.getFilePath();
        if (filePath != null) {
            File localFile = new File(filePath);
            if (localFile.exists()) {
                FileInputStream fis = new FileInputStream(localFile);
                // A start byte of 0 or less reads the whole file.
                long needToSkip = pf.getStartByte();
                if (needToSkip > 0) {
                    long wasSkipped = 0;
                    long iterationSkip = 0;
                    do {
                        // skip may move fewer bytes than asked, so the loop adds up what each call
                        // moves. For example, with a start byte of 1000, a first skip of 600
                        // leaves needToSkip at 400 for the next call.
                        iterationSkip = fis.skip(needToSkip);
                        if (iterationSkip == -1) break;
                        wasSkipped += iterationSkip;
                        needToSkip -= iterationSkip;
                    } while (wasSkipped < pf.getStartByte() || iterationSkip == 0);

                    // Ending the loop short of the start byte is reported as an IOException rather
                    // than sending data from the wrong offset.
                    if (wasSkipped < pf.getStartByte()) {
                        throw new IOException(String.format("Expected to be able to skip %d bytes, but only %d bytes" +
                                " were skipped. There was a problem reading the file '%s'.", wasSkipped, pf.getStartByte(), localFile.getAbsolutePath()));
                    }

                }
                BufferedInputStream fileBis = new BufferedInputStream(fis);
                // The header bytes come first and the file bytes follow in the same stream, so the
                // receiver reads both from one InputStream.
                return new SequenceInputStream(bis, fileBis);
            } else {
                throw new IOException(String.format("File %s could not be found!", filePath));
            }
        } else {
            // With no file path, only the header bytes are sent.
            return bis;
        }
    }


    @Override
    void decodeInternal(InputStream inputStream, FileStreamAwareObject fs) throws Exception {
        // On decode the FileStreamAwareObject is itself the invocation, carrying the path, UUID
        // and start byte.
        PartialFileStreamInvocation ps = (PartialFileStreamInvocation) fs;
        if (ps.getFilePath() != null) {
            String filename = getFileName(ps.getFilePath());

            Path baseFolder = Paths.get(System.getProperty("java.io.tmpdir"), "metro").toAbsolutePath().normalize();
            // The UUID picks the chunk folder. resolveWithin throws if it would lead outside
            // tmpdir/metro, for example "../x".
            Path path = resolveWithin(baseFolder, ps.getFileUuid());
            File parentFolder = path.toFile();
            parentFolder.mkdirs();

            File[] chunks = parentFolder.listFiles(theFile -> theFile.getName().matches(PARTIAL_FILE_MATCH));
            // The next chunk number is one more than the number of chunk files already present:
            // with two chunks on disk, "name.part.3" is written.
            String chunkFile = String.format("%s.part.%d", filename, chunks.length + 1);

            try (BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(resolveWithin(path, chunkFile).toFile()))) {
                IOUtils.copy(inputStream, bos);
            } finally {
                // The incoming stream is closed even when writing the chunk fails.
                IOUtils.closeQuietly(inputStream);
            }

            // append the chunks received to the target file, starting it afresh at the first byte
            chunks = parentFolder.listFiles(theFile -> theFile.getName().matches(PARTIAL_FILE_MATCH));
            // Chunks are sorted before joining, because listFiles returns names in no guaranteed
            // order.
            MetroFileUtils.sortFileChunks(chunks);
            File targetFile = resolveWithin(path, filename).toFile();

            int counter = 0;
            // A start byte above 0 opens the target in append mode, so this part extends the file.
            // A start byte of 0 truncates the target and starts it afresh.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile, ps.getStartByte() > 0))) {
                for (File chunk : chunks) {
                    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(chunk))) {
                        IOUtils.copy(bis, out);
                    }
                    counter++;
                }
                logger.debug(String.format("Successfully reassembled %d files into '%s'", counter, targetFile.getAbsolutePath()));
            }

            // From here on the invocation's path points at the joined local file, not the sender's
            // path.
            ps.setFilePath(targetFile.getAbsolutePath());
            for (File chunk : chunks) {
                try {
                    // Deleting the chunks empties the folder, so numbering restarts at 1 for the
                    // next transfer. A failed delete is only logged.
                    Files.delete(chunk.toPath());
                } catch (IOException e) {
                    logger.warn(String.format("Temp file '%s' could not be deleted", chunk.getAbsolutePath()), e);
                }
            }

        }
    }

    /**
     * Joins name onto base after normalizing both paths, and throws IOException if the result is
     * not under base. For example, base /tmp/metro with "a/../b" gives /tmp/metro/b, but "../b" is
     * rejected.
     */
    private static Path resolveWithin(Path base, String name) throws IOException {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path resolved = normalizedBase.resolve(name).normalize();
        if (!resolved.startsWith(normalizedBase)) {
            throw new IOException(String.format("Path '%s' is outside of folder '%s'", name, normalizedBase));
        }
        return resolved;
    }
}
