/*
 * A serializable holder of a String c and an int o, so it can travel as an Intent extra.
 */
package cn.jpush.android.data;

import java.io.Serializable;

public class c implements Serializable {
    public String c;
    public int o;
}
