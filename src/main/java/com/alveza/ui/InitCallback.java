/*
 * Lua-callable function that ThemePack stores in its global table under the initNames entry chosen
 * by index. Index 0 requires at least three arguments and saves them as the pack's clear, reset
 * and apply callbacks; every call returns 0.
 */
package com.alveza.ui;

import com.alveza.messages.Messages;
import com.alveza.lua.runtime.Arguments;
import com.alveza.lua.runtime.Function;
import com.alveza.lua.util.Preconditions;

final class InitCallback
  implements Function
{
  byte index;
  ThemePack owner;
  static String[] initNames = { "init" };
  
  @Override
  public final int invoke(Arguments va, int numMembers)
  {
    switch (index)
    {
    case 0: 
      Preconditions.check(numMembers >= 3, Messages.translate("UEPackLookAndFeel.0"));
      ThemePack.setClearCallback(owner, va.get(0));
      ThemePack.setResetCallback(owner, va.get(1));
      ThemePack.setApplyCallback(owner, va.get(2));
    }
    return 0;
  }
  
  public InitCallback(ThemePack p, int i)
  {
    index = ((byte)i);
    owner = p;
  }
}
