package com.drarara.xdi.designer.core.host;

import com.drarara.xdi.designer.core.services.IGenerationService.IGenerationImageService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.eclipse.emf.common.util.URI;

/**
 * Stand-in for the designer's generation image service: level icons are converted to PNG with ImageIO; the diagrams of
 * models are drawn by the designer's editors, which are not here.
 */
public class GenerationImages implements IGenerationImageService {

	private final Set<File> written = ConcurrentHashMap.newKeySet();

	@Override
	public void saveImageAsPNG(File outputFile, URI imageURI) throws IOException {
		BufferedImage image;
		try (InputStream is = new java.net.URL(imageURI.toString()).openStream()) {
			image = ImageIO.read(is);
		}
		if (image == null)
			throw new IOException("Not an image: " + imageURI);
		outputFile.getParentFile().mkdirs();
		ImageIO.write(image, "png", outputFile);
		written.add(outputFile);
	}

	@Override
	public void generateById(List<String> modelIds, String outputFolder) {
		throw new UnsupportedOperationException("The diagrams of " + modelIds + " are drawn by the designer's editors");
	}

	@Override
	public void clearImages() {
		written.forEach(File::delete);
		written.clear();
	}
}
