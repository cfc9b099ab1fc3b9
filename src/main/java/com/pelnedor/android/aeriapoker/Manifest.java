package com.pelnedor.android.aeriapoker;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    /**
     * Built from APPLICATION_ID, so it changes whenever the package name changes.
     */
    public static final String C2D_MESSAGE="com.pelnedor.android.aeriapoker.permission.C2D_MESSAGE";
  }
}
