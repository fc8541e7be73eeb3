/*
 * Collects bitmaps to upload as OpenGL ES textures and binds them later by key. Callers first
 * queue raw resource ids with add(int) and in-memory bitmaps with add(String, Bitmap), then call
 * loadTextures with the GL context current. loadTextures generates one texture name per entry,
 * scales each bitmap up to power-of-two sides and uploads it with linear filtering. After that,
 * setTexture binds a texture by resource id or by string key through the two maps filled during
 * loading.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class GLTextures {

    private GL10 gl;
    private Context context;
    private int[] textureFiles;
    /**
     * GL texture names: resource ids take indices 0 to n-1 in the order they were added, and keyed
     * bitmaps follow from index n.
     */
    private int[] textures;
    /**
     * Maps a resource id (here) or a string key (next field) to an index into textures.
     */
    private HashMap<Integer,Integer> textureMap;
    private HashMap<String,Integer> stringTextureMap;
    private ArrayList<TextureKey> textureKeys;
    private float[] textureWidthScales;
    private float[] textureHeightScales;
    public GLTextures(GL10 gl, Context context) {
        this.gl = gl;
        this.context = context;
        
        textureMap = new HashMap<Integer,Integer>();
        stringTextureMap = new HashMap<String,Integer>();
        textureKeys = new ArrayList<TextureKey>();

    }
    public void loadTextures(){
        // textureFiles is only created by add(int), so at least one resource id must be added
        // before this call; entries added afterwards are not uploaded.
        textures = new int[textureFiles.length + textureKeys.size()];
        textureHeightScales = new float[textures.length];
        textureWidthScales = new float[textures.length];
        gl.glGenTextures(textures.length, textures, 0);
        for(int i = 0; i < textureFiles.length; i++) {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), 
                    textureFiles[i]);
            Bitmap potbmp = scaleBitmapToPOT(bmp);
            textureMap.put(new Integer(textureFiles[i]), new Integer(i));
            
            int tex = textures[i];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, potbmp, 0);
            
            gl.glTexParameterx(GL10.GL_TEXTURE_2D,
                                GL10.GL_TEXTURE_MIN_FILTER,
                                GL10.GL_LINEAR);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D,
                                GL10.GL_TEXTURE_MAG_FILTER,
                                GL10.GL_LINEAR);


        }
        for(int i = 0; i < textureKeys.size(); i++) {
            TextureKey key = textureKeys.get(i);
            Bitmap potbmp = scaleBitmapToPOT(key.texture);
            // Keyed bitmaps are indexed after all resource ids; for example, with 2 resource ids
            // the first keyed bitmap uses textures[2].
            stringTextureMap.put(key.name, new Integer(textureFiles.length + i));
            
            int tex = textures[textureFiles.length + i];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, potbmp, 0);
            
            gl.glTexParameterx(GL10.GL_TEXTURE_2D,
                                GL10.GL_TEXTURE_MIN_FILTER,
                                GL10.GL_LINEAR);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D,
                                GL10.GL_TEXTURE_MAG_FILTER,
                                GL10.GL_LINEAR);
            
        }
    }

    /**
     * Rounds each side up to the next power of two by checking whether log2 of the size has a
     * fractional part. For example, 300 gives log2 of about 8.2 and so 2^9 = 512, while 256 stays
     * 256. The original bitmap is returned when both sides already fit, and scaling uses no
     * filtering.
     */
    private Bitmap scaleBitmapToPOT(Bitmap org){
        int aimWidth = org.getWidth(), aimHeight = org.getHeight();
        if(Math.log(org.getWidth())/Math.log(2) - Math.floor(Math.log(org.getWidth())/Math.log(2)) != 0){
            aimWidth = (int)Math.pow(2, Math.ceil(Math.log(org.getWidth())/Math.log(2)));
        }
        if(Math.log(org.getHeight())/Math.log(2) - Math.floor(Math.log(org.getHeight())/Math.log(2)) != 0){
            aimHeight = (int)Math.pow(2, Math.ceil(Math.log(org.getHeight())/Math.log(2)));
        }
        if(aimHeight != org.getHeight() || aimWidth != org.getWidth()){
            return Bitmap.createScaledBitmap(org, aimWidth, aimHeight, false);
        } else {
            return org;
        }
    }
    
    /**
     * For an unknown id the map lookup returns null and unboxing it throws. The exception is
     * swallowed, so the texture bound before stays bound; the string overload below behaves the
     * same way.
     */
    public void setTexture(int id){
        try{
            int textureid = textureMap.get(new Integer(id)).intValue();
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[textureid]);
        } catch (Exception ex){
            // Silently intercept
        }
    }
    
    public void setTexture(String key){
        try{
            int textureid = stringTextureMap.get(key).intValue();
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[textureid]);
        } catch (Exception ex){
            // Silently intercept
        }
    }
    
    /**
     * Copies pixels as getPixel ARGB ints into a direct, native-order buffer, four bytes each, row
     * 0 first: y runs down from height-1 while the row read is height-1-y.
     */
    private static ByteBuffer extract(Bitmap bmp) {
        ByteBuffer bb = ByteBuffer.allocateDirect(bmp.getHeight() * bmp.getWidth()*4);
        bb.order(ByteOrder.nativeOrder());
        IntBuffer ib = bb.asIntBuffer();
        for (int y = bmp.getHeight() - 1; y > -1; y--)
          for (int x = 0; x < bmp.getWidth(); x++) {
          int pix = bmp.getPixel(x, (bmp.getHeight() - y) - 1);
          ib.put(pix);         
    }
    bb.position(0);
    return bb;
    }
    
    /**
     * Grows the array by one slot on each call, copying the existing ids, so call order fixes each
     * texture's index.
     */
    public void add(int fileId){
        if (textureFiles == null){
            textureFiles = new int[1];
            textureFiles[0] = fileId;
        } else {
            int[] newarray = new int[textureFiles.length + 1];

            for (int i = 0; i < textureFiles.length; i++) {
                newarray[i] = textureFiles[i];
            }
            newarray[textureFiles.length] = fileId;
            textureFiles = newarray;
        }
    }
    
    public void add(String key,Bitmap texture){
        textureKeys.add(new TextureKey(key,texture));
    }
    
    private class TextureKey {
        
        public TextureKey(String name,Bitmap texture){
            this.name = name;
            this.texture = texture;
        }
        
        String name;
        Bitmap texture;
    }
    
}
