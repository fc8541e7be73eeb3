/*
 * Renders bitmap-font text with OpenGL ES 1.0 from a font atlas image and a tab-separated metrics
 * resource. The constructor parses the metrics into Glyph records keyed by character code and
 * loads the atlas through its own GLTextures. drawText writes two triangles per character into
 * buffers supplied by the caller. measureText and heightToFitTextInWidth size text from the same
 * advances. set binds the atlas so that it is the current texture when those buffers are drawn. A
 * character with no glyph uses the '?' glyph, so the metrics need a '?' record.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class GLFont {

	/**
	 * Atlas size in pixels, taken from the fontMapWidth and fontMapHeight records; glyph pixel
	 * positions are divided by these to give texture coordinates.
	 */
	float mapWidth;
	float mapHeight;
	int bitmapId;
	HashMap<Integer, Glyph> glyphMap;
	/**
	 * Each character is drawn as two triangles, so six vertices: 12 texture floats and 18 position
	 * floats per character.
	 */
	public static final int CHAR_VERTEX_COUNT = 6;
	public static final int PRIMITIVE_INSTRUCTION = 4;
	GLTextures textures;

	
	public GLFont(GL10 gl, Context ctx, int bitmapId,int fontMetricsId) {
		InputStream stream = ctx.getResources().openRawResource(fontMetricsId);
		String line;
		ArrayList<String[]> fontMetrics = new ArrayList<String[]>();

		// Read each line in the file
		try {
			// Any exception while reading is ignored, and parsing goes on with the lines read so
			// far.
			BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

			while ((line = br.readLine()) != null) {
				// split each line into its tab-separated fields
				fontMetrics.add(line.split("\t"));
			}

			stream.close();
		} catch (Exception ex) {}
		
		
		textures = new GLTextures(gl, ctx);
		textures.add(bitmapId);
		this.bitmapId = bitmapId;
		// The atlas is the only texture in this GLTextures, so it gets index 0 and set can bind it
		// by its resource id.
		textures.loadTextures();
		
		glyphMap = new HashMap<Integer,Glyph>();

		for (String[] sPair : fontMetrics) {
			// A characterRecord line holds: tag, character code, height, ascent, width, atlas
			// left, left offset, atlas top, advance. A later record for the same code replaces the
			// earlier one, and lines with other tags are skipped.
			if ("characterRecord".equals(sPair[0])) {
				Glyph newGlyph = new Glyph();
				int asciiVal = Integer.parseInt(sPair[1]);
				newGlyph.height = Float.parseFloat(sPair[2]);
				newGlyph.ascent = Float.parseFloat(sPair[3]);
				newGlyph.width = Float.parseFloat(sPair[4]);
				newGlyph.mapLocLeft = Float.parseFloat(sPair[5]);
				newGlyph.leftOffset = Float.parseFloat(sPair[6]);
				newGlyph.mapLocTop = Float.parseFloat(sPair[7]);
				newGlyph.advance = Float.parseFloat(sPair[8]);

				glyphMap.put(asciiVal,newGlyph);
			} else if ("fontMapWidth".equals(sPair[0])) {
				// Parsed as integers but stored as floats, so the texture-coordinate divisions are
				// not integer divisions.
				mapWidth = Integer.parseInt(sPair[1]);
			} else if ("fontMapHeight".equals(sPair[0])) {
				mapHeight = Integer.parseInt(sPair[1]);
			}
		}
	}
	
	/**
	 * Counts corners, four per glyph, matching the four coordinate pairs that
	 * loadTextureCoordinates writes for each glyph.
	 */
	public int textureCoordinateCount(){
		return glyphMap.size() * 4;
	}
	
	/**
	 * Writes eight floats per glyph starting at float index offset, in HashMap iteration order,
	 * and records each glyph's start in textureCoordinateOffset. The corners are (left, top),
	 * (left, top+height), (right, top+height), (right, top) in atlas terms. Example: with offset
	 * 16, the third glyph visited starts at 16 + 2*8 = 32.
	 */
	public void loadTextureCoordinates(FloatBuffer buffer,int offset){
		int ctCoordIter = 0;
		for (Glyph glyph : glyphMap.values()){
			// Set texture coordinate offset
			glyph.textureCoordinateOffset = (ctCoordIter * 8) + offset;
			// Set texture coordinates for glyph
			buffer.put((ctCoordIter * 8) + offset, glyph.mapLocLeft / mapWidth);
			buffer.put(((ctCoordIter * 8) + offset) + 1, glyph.mapLocTop / mapHeight);
			buffer.put(((ctCoordIter * 8) + offset) + 2, glyph.mapLocLeft / mapWidth);
			buffer.put(((ctCoordIter * 8) + offset) + 3, (glyph.mapLocTop + glyph.height) / mapHeight);
			buffer.put(((ctCoordIter * 8) + offset) + 4, (glyph.mapLocLeft + glyph.width) / mapWidth);
			buffer.put(((ctCoordIter * 8) + offset) + 5, (glyph.mapLocTop + glyph.height) / mapHeight);
			buffer.put(((ctCoordIter * 8) + offset) + 6, (glyph.mapLocLeft + glyph.width) / mapWidth);   
			buffer.put(((ctCoordIter * 8) + offset) + 7, glyph.mapLocTop / mapHeight);
			ctCoordIter++;
		}
		
	}
	

	/**
	 * offset is a vertex index: texture floats start at offset*2, position floats start at
	 * offset*3, and character i takes the next six vertices. Example: with offset 12, character 1
	 * starts at texture float 24+12=36 and position float 36+18=54. Writes use absolute puts, so
	 * buffer positions do not move, and both buffers must have room for six vertices per character
	 * past offset.
	 */
	public void drawText(GL10 gl,String txtString,float xOrigin,float yOrigin, float zOrigin,float height,FloatBuffer vertexBuffer,FloatBuffer texBuffer,int offset) {

		Glyph tempGlyph;
		int vIter;
		Glyph currentGlyph;
		
		for (vIter = 0;vIter < txtString.length();vIter++) {
			char tempChar = txtString.charAt(vIter);
			tempGlyph = glyphMap.get((int)tempChar);
			if (tempGlyph == null) {
				// If the character is invalid, use ?
				tempGlyph = glyphMap.get((int)'?');
			}
			currentGlyph = tempGlyph;

			// Texture corners pair with the vertices below in order, so the atlas row at mapLocTop
			// lands at yOrigin and the row at mapLocTop+height lands at yOrigin+height.
			texBuffer.put(((offset * 2) + (vIter * CHAR_VERTEX_COUNT * 2)), currentGlyph.mapLocLeft / mapWidth);
			texBuffer.put((((offset * 2) + (vIter * CHAR_VERTEX_COUNT * 2)) + 1), currentGlyph.mapLocTop / mapHeight);
			texBuffer.put((((offset * 2) + (vIter * CHAR_VERTEX_COUNT * 2)) + 2), currentGlyph.mapLocLeft / mapWidth);    
			texBuffer.put((((offset * 2) + (vIter * CHAR_VERTEX_COUNT * 2)) + 3), (currentGlyph.mapLocTop+currentGlyph.height) / mapHeight);
			texBuffer.put((((offset * 2) + (vIter * CHAR_VERTEX_COUNT * 2)) + 4), ((currentGlyph.mapLocLeft+currentGlyph.width) / mapWidth));
			texBuffer.put((((offset * 2) + (vIter * CHAR_VERTEX_COUNT * 2)) + 5), (currentGlyph.mapLocTop+currentGlyph.height) / mapHeight);      
			texBuffer.put((((offset * 2) + (vIter * CHAR_VERTEX_COUNT * 2)) + 6), currentGlyph.mapLocLeft / mapWidth);
			texBuffer.put((((offset * 2) + (vIter * CHAR_VERTEX_COUNT * 2)) + 7), currentGlyph.mapLocTop / mapHeight);
			texBuffer.put((((offset * 2) + (vIter * CHAR_VERTEX_COUNT * 2)) + 8), ((currentGlyph.mapLocLeft+currentGlyph.width) / mapWidth));    
			texBuffer.put((((offset * 2) + (vIter * CHAR_VERTEX_COUNT * 2)) + 9), (currentGlyph.mapLocTop+currentGlyph.height) / mapHeight);
			texBuffer.put((((offset * 2) + (vIter * CHAR_VERTEX_COUNT * 2)) + 10), ((currentGlyph.mapLocLeft+currentGlyph.width) / mapWidth));  
			texBuffer.put((((offset * 2) + (vIter * CHAR_VERTEX_COUNT * 2)) + 11), (currentGlyph.mapLocTop) / mapHeight);
			
			// Adjust height w/r/t default size
			float heightPercent = height / tempGlyph.height;
			
			// Width and left offset scale by the same ratio as the height; for example, a glyph 20
			// tall drawn at height 10 has both halved. The quad starts at xOrigin minus the scaled
			// left offset.
			float adjustedWidth = tempGlyph.width * heightPercent;
			float adjustedLeftOffset = tempGlyph.leftOffset * heightPercent;

			// Add determined character values to vertex buffer
			vertexBuffer.put(((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)), xOrigin-adjustedLeftOffset);
			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)) + 1), yOrigin);
			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)) + 2), zOrigin);
			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)) + 3), xOrigin-adjustedLeftOffset);
			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)) + 4), (yOrigin + height));
			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)) + 5), zOrigin);
			
			// The two triangles share the left-bottom and right-top corners, and every vertex uses
			// zOrigin, so the text lies flat at that depth.
			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)) + 6), xOrigin-adjustedLeftOffset+adjustedWidth);
			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)) + 7), (yOrigin + height));
			
			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)) + 8), zOrigin);
			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)) + 9), xOrigin-adjustedLeftOffset);
			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)) + 10), yOrigin);
			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)) + 11), zOrigin);


			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT*3)) + 12), xOrigin -adjustedLeftOffset + adjustedWidth);
			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)) + 13), yOrigin + height);
			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)) + 14), zOrigin);

			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)) + 15), xOrigin -adjustedLeftOffset + adjustedWidth);
			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)) + 16), yOrigin);
			vertexBuffer.put((((offset * 3) + (vIter * CHAR_VERTEX_COUNT * 3)) + 17), zOrigin);
			



			// Shift the origin over w/r/t character advance
			xOrigin += (tempGlyph.advance * heightPercent);
		}

	}

	/**
	 * Sums each glyph's advance scaled by the requested height over that glyph's own height, the
	 * same step drawText adds to xOrigin. Example: advance 12, glyph height 20 and requested
	 * height 10 give 6 per character. Empty text gives 0.
	 */
	public float measureText(String txtString, float height) {
		float adjustedWidth = 0;

		Glyph tempGlyph;
		int vIter;
		for (vIter = 0;vIter < txtString.length();vIter++) {
			char tempChar = txtString.charAt(vIter);
			tempGlyph = glyphMap.get((int)tempChar);
			if (tempGlyph == null) {
				// If the character is invalid, use ?
				tempGlyph = glyphMap.get((int)'?');
			}
			float heightPercent;

			// Adjust height w/r/t default size
			heightPercent = height / tempGlyph.height;

			// Shift the origin over w/r/t character advance
			adjustedWidth += (tempGlyph.advance * heightPercent);
		}

		return adjustedWidth;
	}
	
	/**
	 * Sums the unscaled advances and scales the last character's glyph height by width over that
	 * sum. Example: advances totalling 20, a last glyph height of 16 and a width of 40 give 16*2 =
	 * 32. An empty string gives 0 times width/0, which is NaN.
	 */
	public float heightToFitTextInWidth(String txtString, float width){

		float adjustedWidth = 0;
		float finalHeight = 0;
		Glyph tempGlyph;
		int vIter;
		float heightPercent;
		for (vIter = 0;vIter < txtString.length();vIter++) {
			char tempChar = txtString.charAt(vIter);
			tempGlyph = glyphMap.get((int)tempChar);
			if (tempGlyph == null) {
				tempGlyph = glyphMap.get((int)'?');
			}

			// Adjust height w/r/t default size
			finalHeight = tempGlyph.height;

			// Shift the origin over w/r/t character advance
			adjustedWidth += (tempGlyph.advance);

		}
		heightPercent = width/adjustedWidth;
		return finalHeight*heightPercent; 

	}
	
	/**
	 * Binds the atlas; call it before drawing the buffers filled by drawText or
	 * loadTextureCoordinates.
	 */
	public void set(){
		textures.setTexture(bitmapId);
	}

	/**
	 * Metrics for one character in atlas pixels; textureCoordinateOffset is only set by
	 * loadTextureCoordinates.
	 */
	class Glyph {

		float height;
		float ascent;
		float width;
		float mapLocLeft;
		float leftOffset;
		float mapLocTop;
		float advance;
		int textureCoordinateOffset;

	}
	
}
