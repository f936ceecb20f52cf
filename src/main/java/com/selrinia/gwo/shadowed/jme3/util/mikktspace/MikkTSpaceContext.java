/*
 * Describes a face-indexed mesh to a caller: it gives face counts and per-face vertex counts,
 * fills caller-supplied arrays with position, normal and texture data, and takes back a tangent
 * per face vertex.
 */
package com.selrinia.gwo.shadowed.jme3.util.mikktspace;

public interface MikkTSpaceContext {
    public int getNumFaces();
    public int getNumVerticesOfFace(int face);    
    public void getPosition(float[] posOut, int face, int vert);
    public void getNormal(float[] normOut, int face, int vert);    
    public void getTexCoord(float[] texOut, int face, int vert);
    public void setTSpaceBasic(float[] tangent, float sign, int face, int vert);
    public void setTSpace(float[] tangent, float[] biTangent, float magS, float magT, boolean isOrientationPreserving, int face, int vert);
}
