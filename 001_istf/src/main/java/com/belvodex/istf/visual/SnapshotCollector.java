/*
 * Records visual samples for the test method running on each thread. methodStarted prepares and
 * cleans that method's snapshot and sample directories and stores its path. sample() then numbers
 * the next sample and returns a builder whose go() compares the screenshot with the stored
 * snapshot, or stores it as the first snapshot, and appends a SampleResult. getResults returns
 * that thread's results. Configuration is static and read once; path, counter and results are kept
 * per thread, so methodStarted must run on the same thread before sample().
 */
package com.belvodex.istf.visual;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.config.PropertyProvider;
import com.belvodex.istf.verification.StackTraceUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.yandex.qatools.ashot.Screenshot;
import ru.yandex.qatools.ashot.comparison.ImageDiff;
import ru.yandex.qatools.ashot.comparison.ImageDiffer;
import ru.yandex.qatools.ashot.coordinates.Coords;

public enum SnapshotCollector {
	/**
	 * INSTANCE is built before the static fields below are assigned, so instance field
	 * initializers must not read them. buildMetaDataGson reads none of them.
	 */
	INSTANCE;

	private static final Logger log = LoggerFactory.getLogger(SnapshotCollector.class);

	/**
	 * Not final because it is set to false when the base directories cannot be created.
	 */
	private static boolean isEnabled = PropertyProvider.getProperty(VisualTestProperties.ENABLED, false);

	/**
	 * Assigned only while sampling is enabled.
	 */
	private static Path snapshotDirPath, sampleDirPath;

	/**
	 * Defaults to true: a missing snapshot puts an error message in the result.
	 */
	private static final boolean failOnNoSnapshot = PropertyProvider.getProperty(VisualTestProperties.FAIL_ON_NO_SNAPSHOT, true);
	/**
	 * When true, methodStarted deletes the method's stored snapshots, so every sample in that run
	 * creates a new snapshot.
	 */
	private static final boolean cleanSnapshots = PropertyProvider.getProperty(VisualTestProperties.CLEAN_SNAPSHOTS, false);
	private static final boolean maskIgnoredAreas = PropertyProvider.getProperty(VisualTestProperties.MASK_IGNORED_AREAS, false);

	private static final String imageFormat = "png";
	private static final String metaInfoExtension = "json";

	private static final TexturePaint maskingTexture = createMaskingTexture();

	/**
	 * Receives the result consumer and returns the builder that sample() hands out. The default is
	 * DefaultSampleBuilder. The field is marked configurable, and applyConfiguration runs first in
	 * the static block below.
	 */
	@ClassConfigurator.Configurable(byClassName = true)
	private static Function<BiConsumer<Optional<Screenshot>, Optional<String>>, SampleBuilder> sampleBuilderCreator = DefaultSampleBuilder::new;

	static {
		new ClassConfigurator(SnapshotCollector.class).applyConfiguration();

		// If directory creation fails, sampling stays off for the whole run, and sample() always
		// returns a no-op builder.
		if (isEnabled) {
			snapshotDirPath = Paths.get(PropertyProvider.getPropertyOrThrow(VisualTestProperties.SNAPSHOT_DIR));
			sampleDirPath = Paths.get(PropertyProvider.getPropertyOrThrow(VisualTestProperties.SAMPLE_DIR));

			try {
				Files.createDirectories(snapshotDirPath);
				Files.createDirectories(sampleDirPath);
			} catch (IOException e) {
				log.error("Failed to create snapshot/sample directory. Sampling will be disabled.", e);
				isEnabled = false;
			}
		}
	}

	/**
	 * A 10 by 10 transparent tile with one black line from its lower-left corner to its
	 * upper-right corner. When tiled, this gives diagonal hatching.
	 */
	private static TexturePaint createMaskingTexture() {
		int step = 10;
		BufferedImage maskingBrush = new BufferedImage(step, step, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = maskingBrush.createGraphics();
		g2.setColor(Color.BLACK);
		g2.drawLine(-1, step, step, -1);
		Rectangle2D rect = new Rectangle2D.Double(0, 0, step, step);

		return new TexturePaint(maskingBrush, rect);
	}

	private Gson gson = buildMetaDataGson();

	private ThreadLocal<Optional<String>> currPath = ThreadLocal.withInitial(Optional::empty);

	private ThreadLocal<Integer> sampleCounter = ThreadLocal.withInitial(() -> 0);

	private ThreadLocal<List<SampleResult>> results = ThreadLocal.withInitial(() -> new ArrayList<>());

	public static Gson buildMetaDataGson() {
		// Java 17 closes StackTraceElement's fields to reflection, so a frame is written as "class#method#file#line".
		return new GsonBuilder().setPrettyPrinting().registerTypeAdapter(OffsetDateTime.class, new OffsetDateTimeAdapter())
				.registerTypeAdapter(StackTraceElement.class, new TypeAdapter<StackTraceElement>() {
					@Override
					public void write(JsonWriter out, StackTraceElement ste) throws IOException {
						// A missing file name is written as the text "null", because string
						// concatenation turns null into "null".
						out.value(ste.getClassName() + "#" + ste.getMethodName() + "#" + ste.getFileName() + "#" + ste.getLineNumber());
					}

					@Override
					public StackTraceElement read(JsonReader in) throws IOException {
						String[] p = in.nextString().split("#");
						// The text "null" in the file field is turned back into a null file name.
						return new StackTraceElement(p[0], p[1], "null".equals(p[2]) ? null : p[2], Integer.parseInt(p[3]));
					}
				}).create();
	}

	/**
	 * Returns the caller frames, from the frame just after the last SnapshotCollector frame up to
	 * and including the first frame that StackTraceUtils treats as a test method.
	 */
	private List<StackTraceElement> getStackTrace() {
		List<StackTraceElement> filteredStackTrace = new ArrayList<>();
		StackTraceElement[] stes = Thread.currentThread().getStackTrace();

		// find last call from SnapshotCollector
		boolean testFound = false;
		int index = 0;
		int lastFromThisClass = 0;
		while (true) {
			// The loop starts at index 1, which skips frame 0, the Thread.getStackTrace call
			// itself.
			index++;
			if (index >= stes.length) {
				break;
			}
			try {
				if (Class.forName(stes[index].getClassName()) == getClass()) {
					lastFromThisClass = index + 1;
				}
			} catch (ClassNotFoundException e) {
				log.error("Unexpected error on stack trace analysis " + stes[index] + ". Should never get here.", e);
			}
		}

		// start from the caller of the last SnapshotCollector frame
		index = lastFromThisClass;
		// If no test-method frame is found, every frame to the bottom of the stack is kept.
		while (index < stes.length && !testFound) {
			testFound = StackTraceUtils.isTestMethod(stes[index]);
			filteredStackTrace.add(stes[index]);
			index++;
		}

		return filteredStackTrace;
	}

	public void methodStarted(String fullMethodName) {
		// Reset first, so a start that fails below leaves no path, counter or results of an
		// earlier method.
		currPath.remove();
		sampleCounter.remove();
		results.remove();
		if (isEnabled) {
			// For example "com.acme.FooTest.check" becomes com/acme/FooTest/check on a '/' file
			// system.
			String subPath = StringUtils.join(fullMethodName.split("\\."), File.separator);
			try {
				Files.createDirectories(snapshotDirPath.resolve(subPath));
				Files.createDirectories(sampleDirPath.resolve(subPath));
			} catch (Exception e) {
				log.error("Failed to create snapshot/sample sub-directory for " + subPath, e);
				return;
			}
			try {
				// The sample directory is always emptied. Stored snapshots are deleted only when
				// cleanSnapshots is set.
				if (cleanSnapshots) {
					FileUtils.cleanDirectory(snapshotDirPath.resolve(subPath).toFile());
				}
				FileUtils.cleanDirectory(sampleDirPath.resolve(subPath).toFile());
			} catch (IOException e) {
				log.error("Failed to clean snapshot/sample directory", e);
				return;
			}
			// The path is set only after both steps succeed. After a failure, sample() returns a
			// no-op builder for this method.
			currPath.set(Optional.of(subPath));
		}
	}

	/**
	 * Writes the image as PNG, then writes a JSON meta file next to it with the same base name;
	 * for example 003.png gets 003.json in the same directory.
	 */
	private void writeScreenshot(BufferedImage image, Path entryPath, int sampleNumber, List<StackTraceElement> caller) throws IOException {
		try (OutputStream os = Files.newOutputStream(entryPath)) {
			ImageIO.write(image, imageFormat, os);
		}

		SnapshotMetaInfo metaInfo = new SnapshotMetaInfo();
		metaInfo.setSampleNumber(sampleNumber);
		metaInfo.setStackTrace(caller);
		metaInfo.setTimestamp(OffsetDateTime.now());

		String fname = FilenameUtils.removeExtension(entryPath.getFileName().toString());
		try (BufferedWriter fw = Files.newBufferedWriter(entryPath.resolveSibling(fname + "." + metaInfoExtension))) {
			gson.toJson(metaInfo, fw);
		}
	}

	public SampleBuilder sample() {
		// With no current path, a NoopSampleBuilder is returned and the counter is left unchanged.
		return currPath.get().map(path -> {

			List<StackTraceElement> stes = getStackTrace();
			// The number is used up as soon as sample() is called, even if go() never runs, so
			// later samples keep their higher numbers.
			int cnt = sampleCounter.get();
			sampleCounter.set(cnt + 1);

			// Three-digit zero padding: 7 gives "007.png", and 1000 gives "1000.png".
			String imgFileName = String.format("%1$03d.%2$s", cnt, imageFormat);
			Path snapshotPath = snapshotDirPath.resolve(path).resolve(imgFileName);
			Path snapshotMetaInfoPath = snapshotDirPath.resolve(path).resolve(String.format("%1$03d.%2$s", cnt, metaInfoExtension));
			Path samplePath = sampleDirPath.resolve(path).resolve(imgFileName);
			// Checked when sample() is called, not when go() runs.
			boolean hasSnapshot = Files.exists(snapshotPath);

			// The consumer runs inside go(), and results.get() uses the list of the thread that
			// calls go().
			return sampleBuilderCreator.apply((screenshotOpt, labelOpt) -> {
				SampleResult result = new SampleResult();
				result.setSampleNumber(cnt);
				result.setStackTrace(stes);
				result.setTimestamp(OffsetDateTime.now());
				result.setHasDiff(false);
				result.setErrorMessage(Optional.empty());
				result.setSnapshotPath(Optional.empty());
				result.setSamplePath(Optional.empty());
				result.setLabel(labelOpt);
				// Checked before the no-snapshot branch writes its JSON, so a newly created
				// snapshot reports an empty meta path.
				result.setSnapshotMetaInfoPath(Optional.ofNullable(Files.exists(snapshotMetaInfoPath) ? snapshotMetaInfoPath.toString() : null));

				if (screenshotOpt.isPresent()) {
					Screenshot sample = screenshotOpt.get();

					try {
						if (hasSnapshot) {
							Screenshot snapshot;
							try (InputStream is = Files.newInputStream(snapshotPath)) {
								snapshot = new Screenshot(ImageIO.read(is));
							}
							// The stored image takes the sample's ignored areas, compare
							// coordinates and origin shift, so both images are compared over the
							// same regions.
							snapshot.setIgnoredAreas(sample.getIgnoredAreas());
							snapshot.setCoordsToCompare(sample.getCoordsToCompare());
							snapshot.setOriginShift(sample.getOriginShift());

							ImageDiff diff = new ImageDiffer().makeDiff(snapshot, sample);
							// The marked diff image is saved at the sample path, and its JSON file
							// goes in the sample directory.
							writeScreenshot(getDiffImage(diff, sample), samplePath, cnt, stes);

							result.setSnapshotPath(Optional.of(snapshotPath.toString()));
							result.setSamplePath(Optional.of(samplePath.toString()));
							result.setHasDiff(diff.hasDiff());
						} else {
							// The first capture becomes the stored snapshot, and a plain copy goes
							// to the sample path. Files.copy with no options fails if the target
							// exists, and that target was emptied by methodStarted.
							writeScreenshot(sample.getImage(), snapshotPath, cnt, stes);
							Files.copy(snapshotPath, samplePath);

							result.setSnapshotPath(Optional.empty());
							result.setSamplePath(Optional.of(samplePath.toString()));
							if (failOnNoSnapshot) {
								result.setErrorMessage(Optional.of("Snapshot was not available for comparison"));
							}
						}
					} catch (Exception e) {
						// Any failure while reading, comparing or writing is logged and put in the
						// result, and the result is still recorded.
						String msg = "Failed to read/write screenshot";
						log.error(msg + " on attempt to make snapshot/sample #" + cnt, e);
						result.setErrorMessage(Optional.of(msg));
					}
				} else {
					String msg = "Browser was not initialized";
					log.warn(msg + " on attempt to make snapshot/sample #" + cnt);
					result.setErrorMessage(Optional.of(msg));
				}

				// One result is appended for each go() call that reaches this consumer.
				results.get().add(result);
			});
		}).orElseGet(NoopSampleBuilder::new);
	}

	public List<SampleResult> getResults() {
		// Returns a copy, so changes made by the caller do not touch the thread's list.
		return new ArrayList<>(results.get());
	}

	/**
	 * Returns AShot's marked diff image. When maskIgnoredAreas is set, each ignored area of the
	 * sample is also painted over with the hatching texture.
	 */
	protected BufferedImage getDiffImage(ImageDiff imageDiff, Screenshot sample) {
		BufferedImage diffImage = imageDiff.getMarkedImage();
		if (maskIgnoredAreas) {
			Graphics2D g2d = diffImage.createGraphics();
			g2d.setPaint(maskingTexture);

			for (Coords coord : sample.getIgnoredAreas()) {
				g2d.fill(coord);
			}
		}

		return diffImage;
	}

}
