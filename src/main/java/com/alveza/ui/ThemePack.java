/*
 * Loads a theme from a stream that holds a Lua script and a set of named images, runs the script
 * in its own Lua context, and forwards the apply, reset and clear style calls to script functions.
 * The script gets a global table of InitCallback entries before it runs, and the static setters
 * hold the function objects that the three overrides invoke.
 */
package com.alveza.ui;

import com.alveza.lua.vm.Context2;
import com.alveza.lua.core.FunctionTable;
import com.alveza.lua.vm.LuaFunction;
import com.alveza.lua.compiler.LuaLoader;
import com.alveza.util.ArrayBackedList;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ThemePack
  extends StyleManager
{
  private Object clearCallback;
  private Object resetCallback;
  private Object applyCallback;
  /**
   * keys and values are parallel lists: the image at each index belongs to the name at the same
   * index.
   */
  private ArrayBackedList keys;
  private ArrayBackedList values;
  private Context2 context;
  private LuaFunction script;
  private String name = "plaf";
  /**
   * A single argument array reused by every callback call, with slot 0 set to the component just
   * before each invoke.
   */
  Object[] sharedArgs = new Object[1];
  
  public ThemePack(InputStream in)
  {
    try
    {
      // Stream layout: an int length and that many script bytes, an int item count, then for each
      // item a UTF name, an int length and the image bytes.
      DataInputStream din = new DataInputStream(in);
      byte[] buffer = new byte[din.readInt()];
      din.readFully(buffer);
      context = new Context2();
      com.alveza.i.script.ComponentInvoker.register(context);
      registerFunctions(context);
      script = LuaLoader.load(new ByteArrayInputStream(buffer), "utf-8", "lua:plaf", context.getGlobals());
      int numItems = din.readInt();
      keys = new ArrayBackedList(numItems);
      values = new ArrayBackedList(numItems);
      buffer = null;
      for (int i = 0; i < numItems; i++)
      {
        String key = din.readUTF();
        int imgLen = din.readInt();
        // The image buffer is reused and grows only when a larger image arrives, so the image
        // loader gets an explicit length instead of the buffer's own size.
        if ((buffer == null) || (buffer.length < imgLen)) {
          buffer = new byte[imgLen];
        }
        din.readFully(buffer, 0, imgLen);
        com.alveza.engine.GameImage img = com.alveza.engine.GameImage.loadFromBytes(buffer, 0, imgLen);
        values.addLast(img);
        keys.addLast(key);
      }
      // The script runs only after all images are loaded; an IOException is printed, and the theme
      // is then only partly built.
      context.invoke(script, null);
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
  }
  
  private void registerFunctions(Context2 context)
  {
    FunctionTable table = new FunctionTable();
    for (int i = 0; i < InitCallback.initNames.length; i++) {
      table.rawSet(InitCallback.initNames[i], new InitCallback(this, i));
    }
    // The table is put into the globals under name before the script is loaded and run, so the
    // script can reach it while it runs.
    context.getGlobals().rawSet(name, table);
  }
  
  static void setClearCallback(ThemePack pack, Object callback)
  {
    pack.clearCallback = callback;
  }
  
  static void setResetCallback(ThemePack pack, Object callback)
  {
    pack.resetCallback = callback;
  }
  
  static void setApplyCallback(ThemePack pack, Object callback)
  {
    pack.applyCallback = callback;
  }
  
  @Override
  public final void applyStyle(Component2 area)
  {
    // The base style is applied first, and then the script callback runs when one has been set.
    super.applyStyle(area);
    if (applyCallback != null)
    {
      sharedArgs[0] = area;
      context.invoke(applyCallback, sharedArgs);
    }
  }
  
  @Override
  public final void resetStyle(Component2 area)
  {
    super.resetStyle(area);
    if (resetCallback != null)
    {
      sharedArgs[0] = area;
      context.invoke(resetCallback, sharedArgs);
    }
  }
  
  @Override
  public final void clearStyle(Component2 area)
  {
    super.clearStyle(area);
    if (clearCallback != null)
    {
      sharedArgs[0] = area;
      context.invoke(clearCallback, sharedArgs);
    }
  }
}
