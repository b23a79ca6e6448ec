/*
 * Runs one step of a battle's scripted sequence as a reusable node in a tree of follow-up steps.
 * execute() starts the step by its type code. Most types act at once and finish; moves, delays,
 * type 9 and play-and-wait are submitted to handler.queue and finish later through
 * execute(StateHolder) or the animation callback setParent. Finishing starts each queued child and
 * can return the instance to a shared pool that obtain draws from. Once active, a step whose
 * battleId differs from the handler's does nothing.
 */
package com.melbelix.battle;

import com.alveza.EventEngine;
import com.alveza.anim.AnimListener;
import com.alveza.anim.AnimPlayer;
import com.alveza.messages.Messages;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.LinkedObjectList;
import com.alveza.util.ListNode;
import com.alveza.util.Logger;
import com.alveza.util.Point2;
import com.alveza.util.StateHolder;

public final class RoleAction extends StateHolder implements AnimListener
{
    /**
     * Type codes used by execute. Types 9, 14, 15, 19, 21, 31 and 33 are handled there as bare
     * numbers with no constant.
     */
    private static final byte TYPE_UNKNOW = -1;
    private static final byte TYPE_MOVETO = 0;
    private static final byte TYPE_PLAY_ACTION_AND_WAIT = 1;
    private static final byte TYPE_DELAY = 2;
    private static final byte TYPE_PLAY_ACTION = 8;
    private static final byte TYPE_MISS = 11;
    private static final byte TYPE_ADD_STATUS = 20;
    private static final byte TYPE_SHOWUI = 3;
    private static final byte TYPE_SHOW_ROOT_MENU = 4;
    private static final byte TYPE_SHOW_BIG_EFFECT = 22;
    private static final byte TYPE_HAPPEN_EVENT = 23;
    private static final byte TYPE_TIME_SLOW_DOWN = 24;
    private static final byte TYPE_SHOW_IMMUNITY = 26;
    private static final byte TYPE_UPDATE_TO_ZHANLI_ACTION = 27;
    private static final byte TYPE_CHANGED_HP = 5;
    private static final byte TYPE_CHANGED_MP = 6;
    private static final byte TYPE_CHANGED_X_MIRROR = 7;
    private static final byte TYPE_VIEW_TEXT = 12;
    private static final byte TYPE_REMOVE_ROLE = 13;
    private static final byte TYPE_TIME_BE_NORMAL = 25;
    private static final byte TYPE_DO_WIN_TYPE = 16;
    private static final byte TYPE_SET_HP = 17;
    private static final byte TYPE_SET_MP = 18;
    private static final byte TYPE_CHECK_PLAY_DEFENSING_ANI = 29;
    private static final byte TYPE_PLAY_ROLE_EFFECT = 10;
    private static final byte TYPE_SET_DEFENSING = 28;
    private static final byte TYPE_ADD_ROLE = 30;
    private static final byte TYPE_INVOKE_VALID_ALL_ROLES = 32;
    /**
     * Follow-up actions that are started, and then cleared, when this one finishes.
     */
    public LinkedObjectList children;
    /**
     * Per-type arguments whose positions and boxed types depend on type; a wrong box throws
     * ClassCastException in execute.
     */
    private Object[] args;
    /**
     * Set by activate or copied in addChild. While it is false, isInvalid is false whatever
     * battleId holds.
     */
    private boolean active;
    /**
     * Stamped at each execute() call; execute(StateHolder) measures move progress from it.
     */
    private long startTime;
    private byte type;
    private Element role;
    /**
     * Shared by all instances under its own lock. obtain takes from the end and finish adds to the
     * end, so reuse is last in, first out.
     */
    static ArrayBackedList pool = new ArrayBackedList ();
    /**
     * Once the pool holds this many instances, further finished instances are not kept.
     */
    static short poolLimit = 200;
    /**
     * Battle this action belongs to; it is compared with handler.battleId in isInvalid and copied
     * to children by addChild.
     */
    int battleId;
    BattleState handler;
    
    public RoleAction (BattleState handler)
    {
        super ();
        this.type = RoleAction.TYPE_UNKNOW;
        this.handler = handler;
        this.children = new LinkedObjectList ();
    }
    
    /**
     * An invalid action does nothing here: its children never start and it is not pooled.
     * Otherwise it ends a move, starts each child, empties the list so no child runs twice, and
     * offers itself to the pool only when zero is true.
     */
    private void finish (boolean zero)
    {
        if (!isInvalid ())
        {
            switch (type)
            {
                case TYPE_MOVETO:
                    // A finished move puts the role back into its idle action.
                    role.update ();
                    BattleRole r = (BattleRole) role;
                    r.setActionByName ( r.actionNameFor (BattleRole.idleAction ().byteValue ()));
                    break;
            }
            // start every queued follow-up action
            ListNode sentinel = children.getSentinel ();
            // The walk starts at the sentinel's previous node and follows getPrev until it is back
            // at the sentinel. Each next node is read before the child executes.
            ListNode task = sentinel.getPrev ();
            
            while (task != sentinel)
            {
                RoleAction action = (RoleAction) task.getValue ();
                task = task.getPrev ();
                action.execute ();
            }
            children.clear ();
            // hand this instance back to the pool for reuse
            if (zero)
                synchronized (pool)
                {
                    if (pool.size () < poolLimit)
                        pool.addLast (this);
                }
        }
    }
    
    /**
     * An empty pool yields a new instance with a null handler, so callers must set handler, as
     * createChild does. A reused instance has only type and active reset; battleId, args, role and
     * handler keep old values until init and addChild overwrite them.
     */
    static RoleAction obtain ()
    {
        synchronized (pool)
        {
            if (pool.isEmpty ())
                return new RoleAction (null);
            RoleAction action =
                (RoleAction) pool.removeAt (pool.size () - 1);
            action.type = RoleAction.TYPE_UNKNOW;
            action.active = false;
            return action;
        }
    }
    
    /**
     * Defers completion: the action goes to the handler's queue and is not finished here.
     */
    private void notifyDone ()
    {
        handler.queue.submit (this);
    }

    private void recycle ()
    {
        finish (true);
    }

    /**
     * Example: an active action with battleId 3 while handler.battleId is 4 is invalid; an
     * inactive action never is.
     */
    private boolean isInvalid ()
    {
        return active && battleId != handler.battleId;
    }

    /**
     * Order matters. handler is set before init, and addChild comes last so it copies this
     * action's current battleId and active into the child.
     */
    public final RoleAction createChild (byte type, BattleRole role, Object[] args)
    {
        RoleAction action = RoleAction.obtain ();
        action.handler = handler;
        action.init (type, role, args);
        addChild (action);
        return action;
    }

    /**
     * After this, battle id checks apply to this action and to any children added later.
     */
    public final void activate ()
    {
        active = true;
    }

    /**
     * Leaves active and battleId untouched.
     */
    public final void init (byte type, Element role, Object[] args)
    {
        this.type = type;
        this.args = args;
        this.role = role;
    }
    
    /**
     * No response to this callback.
     */
    @Override
    public final void onBoundsChanged (int p0, int p1, int p2, int p3,
                                       int p4, int p5, int p6, int p7)
    {
        
    }
    
    /**
     * The child copies battleId and active as they are at this moment. Call activate on the parent
     * before adding children that must be checked against the battle id.
     */
    public final void addChild (RoleAction action)
    {
        children.addLast (action);
        action.battleId = battleId;
        action.active = active;
    }
    
    /**
     * Animation callback for play actions. Unless the action is invalid, it stops listening to the
     * player and switches the role to the action whose code is the Integer in args[1]. It recycles
     * only for TYPE_PLAY_ACTION_AND_WAIT. A missing or wrongly typed args[1] throws a
     * RuntimeException that is logged and printed, and the recycle still follows.
     */
    @Override
    public final void setParent (AnimPlayer player)
    {
        if (!isInvalid ())
        {
            player.removeListener (this);
            try
            {
                BattleRole r = (BattleRole) role;
                r.setActionByName ((r.actionNameFor (((Integer) args [1]).byteValue ())));
            }
            catch (RuntimeException re)
            {
                if (Logger.instance.isDebugEnabled ())
                    Logger.instance.debug ("error on actionEnd:" +
                                           toString ()).newLine ();
                re.printStackTrace ();
            }
            if (type == TYPE_PLAY_ACTION_AND_WAIT)
                recycle ();
        }
    }
    
    /**
     * Per-update step for deferred actions; it returns true only while a move still has time left.
     * Types 2 and 9 finish on their first call, and other types return false without finishing.
     */
    public final boolean execute (StateHolder p)
    {
        if (isInvalid ())
            return false;
        switch(this.type)
        {
            case 0:
                // A role with no hp left skips the animation, jumps straight to the end point and
                // finishes.
                if (this.role instanceof BattleRole)
                {
                    BattleRole r = (BattleRole) this.role;
                    int hp = r.getHp ();
                    if (hp <= 0)
                    {
                        Point2 target = (Point2) this.args [2];
                        this.role.setPosition (target);
                        finish (true);
                        return false;
                    }
                }
                // interpolate linearly between start and end over the span
                int duration = ((int) ( EventEngine.currentTime () - this.startTime ));
                Point2 start = (Point2) this.args [0];
                int span = ((Integer) this.args [1]).intValue ();
                // Elapsed time is capped at span so the role stops exactly at end, and multiplying
                // before dividing keeps integer precision. Example: start (0,0), end (100,40),
                // span 500. After 250 units the role is at (50,20); after 700, elapsed becomes
                // 500, giving (100,40), and the move finishes.
                if (duration > span)
                    duration = span;
                Point2 end = (Point2) this.args [2];
                this.role.setPosition ((start.xCoord + (((end.xCoord - start.xCoord) * duration ) / span)), start.yCoord + ((end.yCoord - start.yCoord) * duration) / span);
                if (duration == span)
                {
                    finish (true);
                    return false;
                }
                return true;
                
            case 2:
                finish (true);
                return false;
                
            default:
                return false;
        
            case 9:
                finish (true);
                return false;
        }
    }
    
    /**
     * Starts the action. TYPE_UNKNOW throws, an invalid action returns quietly, and an unlisted
     * type code throws with the code appended. Types that call recycle or finish complete here and
     * start their children at once; the others wait for a later finish.
     */
    public final void execute ()
    {
        if (type == TYPE_UNKNOW)
            throw new RuntimeException (Messages.translate ("BSAction.34"));
        if (isInvalid ())
            return;
        startTime = EventEngine.currentTime ();
        switch (this.type)
        {
            case TYPE_MOVETO:
            {
                // Moves reset priority to 0 and switch the role to its move action before being
                // queued, and execute(StateHolder) then animates them.
                priority = 0;
                Element.beginMove ();
                BattleRole r = (BattleRole) role;
                r.setActionByName (r.actionNameFor (BattleRole.moveAction ().byteValue ()));
                notifyDone ();
                break;
            }
            case TYPE_SET_DEFENSING:
                Boolean b = (Boolean) args[0];
                ((BattleRole)role).setPendingFlag(b.booleanValue());
                recycle();
                break;
            case TYPE_SET_MP:
                Integer integer = (Integer)args[0];
                // When args[1] is true, args[0] is a target reached through changeMp: target 30
                // with current mp 50 gives changeMp(-20), and nothing changes when they already
                // match. Otherwise args[0] is set directly.
                boolean plus = ((Boolean)args[1]);
                if (plus){
                    int increment = integer - ((BattleRole)role).getMp();
                    if(increment != 0){
                        ((BattleRole)role).changeMp(increment);
                    }
                }else
                    ((BattleRole)role).setMp(integer);
                recycle();
                break;
            case TYPE_SET_HP:
                integer = (Integer)args[0];
                plus = ((Boolean)args[1]);
                // Like MP, but a nonzero difference is shown rather than applied here. A
                // zero-delay child is added so it inherits battleId and active, appendDamage
                // attaches the change to it, and the recycle below starts it. Example: target 80
                // with hp 100 gives increment -20.
                if (plus){
                    int increment = integer - ((BattleRole)role).getHp();
                    if(increment != 0){
                        RoleAction child = new RoleAction(handler);
                        child.init(TYPE_DELAY, role, new Object[]{new Integer(0)});
                        addChild(child);
                        BattleState.appendDamage(child,(BattleRole)role,(byte)0,increment,null,0);
                    }
                }else
                    ((BattleRole)role).setHp(integer);
                recycle();
                break;
            case TYPE_DO_WIN_TYPE:
                byte winType = ((Integer)args[0]).byteValue();
                handler.onCommand(winType);
                recycle();
                break;
            case TYPE_TIME_BE_NORMAL:
                BattleState.restoreSpeed();
                recycle();
                break;
            case TYPE_REMOVE_ROLE:
                handler.removeRole((BattleRole)role);
                recycle();
                break;
            case TYPE_ADD_ROLE:
                handler.addRoleWithAnimation((BattleRole)role);
                finish(true);
                break;
            case TYPE_INVOKE_VALID_ALL_ROLES:
                handler.makeRolesValidCarefully();
                finish(true);
                break;
            case TYPE_TIME_SLOW_DOWN:
                BattleState.clearHandlers();
                recycle();
                break;
            case TYPE_ADD_STATUS:
                Long bit = (Long) args[0];
                ((BattleRole)role).addStatus(bit.longValue());
                recycle();
                break;
            case TYPE_CHANGED_X_MIRROR:
                boolean mirror = ((Boolean)args[0]).booleanValue();
                ((BattleRole)role).setHighlighted(mirror);
                recycle();
                break;
            case TYPE_CHANGED_MP:
                ((Byte)args[0]).byteValue();
                int mp = ((Integer)args[1]).intValue();
                ((BattleRole)role).changeMp(mp);
                recycle();
                break;
            case TYPE_CHANGED_HP:
                byte hpIndex = ((Byte)args[0]).byteValue();
                int hp = ((Integer)args[1]).intValue();
                ((BattleRole)role).changeHp(hpIndex, hp);
                recycle();
                break;
            case TYPE_PLAY_ACTION_AND_WAIT:
            case TYPE_PLAY_ACTION:
                // args[0] is the action code. findSequence returns -1 when the role has no such
                // sequence, and the action then ends without waiting: PLAY_ACTION finishes without
                // pooling, and the waiting type recycles.
                int status = ((Integer)args[0]).intValue();
                int hitEffect = ((BattleRole)role).findSequence(((BattleRole)role).actionNameFor((byte)status));
                if(hitEffect == -1){
                    if(type == TYPE_PLAY_ACTION)
                        finish(false);
                    else
                        recycle();
                    break;
                }
                ((BattleRole)role).setSequence(hitEffect);
                ((BattleRole)role).anim.addListener(this);
                if(type == TYPE_PLAY_ACTION_AND_WAIT)
                    notifyDone();
                else
                    finish(false);
                break;
            case TYPE_CHECK_PLAY_DEFENSING_ANI:
                BattleRole roleBattle = (BattleRole)role;
                // With the pending flag set, this action rewrites itself into
                // TYPE_PLAY_ROLE_EFFECT using the defense animation's first sequence and runs
                // again. init leaves children, active and battleId untouched, so the same
                // follow-ups still start.
                if(roleBattle.hasPendingFlag()){
                    AnimPlayer defenseAni = BattleState.defenseAnimation();
                    String first = defenseAni.getSequenceName(0);
                    init(TYPE_PLAY_ROLE_EFFECT, roleBattle, new Object[]{defenseAni, first, BattleState.ONE});
                    execute();
                }else
                    recycle();
                break;
            case TYPE_PLAY_ROLE_EFFECT:
                AnimPlayer ap = (AnimPlayer)args[0];
                String seqName = (String)args[1];
                hitEffect = ((Integer)args[2]).intValue();
                ((BattleRole)role).playAction(ap, seqName, hitEffect);
                recycle();
                break;
            case TYPE_MISS:
                ((BattleRole)role).showMissText();
                recycle();
                break;
            case TYPE_SHOW_IMMUNITY:
                ((BattleRole)role).showMissText();
                recycle();
                break;
            case TYPE_SHOWUI:
                handler.refreshRoles();
                recycle();
                break;
            case TYPE_VIEW_TEXT:
                handler.setViewText((String)args[0]);
                recycle();
                break;
            // Type 9 shows args[0] over the role and is queued with priority from args[1];
            // execute(StateHolder) finishes it on its first call.
            case 9:
                String text = (String)args[0];
                BattleState.showRoleText(role, text);
                priority = ((Integer)args[1]).intValue();
                notifyDone();
                break;
            case 14:
            {
                // move next to the target role, offset by the given amounts
                BattleRole targetRole = (BattleRole)args[0];
                Integer duration = (Integer)args[1];
                Integer offsetX = (Integer)args[2];
                Integer offsetY = (Integer)args[3];
                Element mover = role;
                Object[] moveArgs = new Object[3];
                moveArgs[0] = new Point2(role.getX(), role.getY());
                moveArgs[1] = duration;
                // Example: a target at (200,100) with offsets (-40,0) gives the end point
                // (160,100). The rewritten action then runs as TYPE_MOVETO from the role's current
                // position.
                moveArgs[2] = new Point2(offsetX.intValue() + targetRole.getX(), targetRole.getY() + offsetY.intValue());
                init(TYPE_MOVETO, mover, moveArgs);
                execute();
                break;
            }
            // Type 15 moves from the current position, with args[0] as the span and args[1] as the
            // end Point2.
            case 15:
            {
                Element mover = role;
                Object[] moveArgs = new Object[3];
                moveArgs[0] = new Point2(role.getX(), role.getY());
                moveArgs[1] = args[0];
                moveArgs[2] = args[1];
                init(TYPE_MOVETO, mover, moveArgs);
                execute();
                break;
            }
            // Queued with priority from args[0]; execute(StateHolder) finishes it on its first
            // call.
            case TYPE_DELAY:
                priority = ((Integer)args[0]).intValue();
                notifyDone();
                break;
            case TYPE_SHOW_ROOT_MENU:
                handler.sendRoundAck();
                recycle();
                break;
            case TYPE_HAPPEN_EVENT:
                Integer eventType = (Integer)args[0];
                handler.notifyState(eventType.intValue());
                recycle();
                break;
            case TYPE_UPDATE_TO_ZHANLI_ACTION:
                handler.updateToZhanli();
                recycle();
                break;
            default:
                throw new RuntimeException ((Messages.translate ("BSAction.35")) + type);
            // Type 19 clears the status bits given in args[0]; type 21 passes args[0] to
            // setStatusBits.
            case 19:
                Long removeStatus = (Long)args[0];
                ((BattleRole)role).removeStatusBits(removeStatus.longValue());
                recycle();
                break;
            case 21:
                Long updateStatus = (Long)args[0];
                ((BattleRole)role).setStatusBits(updateStatus.longValue());
                recycle();
                break;
            case TYPE_SHOW_BIG_EFFECT:
                AnimPlayer bigEffectAppear = (AnimPlayer)args[0];
                int bigEffectIndex = ((Integer)args[1]).intValue();
                handler.processKeys(bigEffectAppear, bigEffectIndex);
                recycle();
                break;
            // Types 31 and 33 neither recycle nor queue themselves, so their children are not
            // started from here.
            case 31:
                handler.flushActions();
                break;
            case 33:
                handler.advanceRound();
                break;
        }
        // Reached after every type that does not throw. Types 14, 15 and the defense check log
        // twice, once from their nested execute.
        if (Logger.instance.isDebugEnabled ())
            Logger.instance.debug (this + " started...").newLine ();
    }
    
    @Override
    public final void onStopped (AnimPlayer p)
    {
        
    }
    
    /**
     * Follows the first child at each level, and an action with no children returns itself.
     * Example: A with children [B, C], where B has child D, gives D.
     */
    public final RoleAction root ()
    {
        RoleAction action = this;
        while (!action.children.isEmpty ())
            action = (RoleAction) action.children.peekFirst ();
        return action;
    }
    
    @Override
    public final void onLoaded (AnimPlayer p)
    {
        
    }
    
    /**
     * Produces [RoleAction:role=<role>->type=<name or code>;<args joined by commas>]. Types
     * without a named case print their number, so type 9 with args {"hi", 2} ends with
     * type=9;hi,2].
     */
    @Override
    public final String toString ()
    {
        StringBuffer buf = new StringBuffer ();
        buf.append ("[RoleAction:role=" + role + "->");
        switch (type)
        {
            default:
                buf.append ("type=" + type);
                break;
                
            case TYPE_UNKNOW:
                buf.append ("type=TYPE_UNKNOW");
                break;
                
            case TYPE_MOVETO:
                buf.append ("type=TYPE_MOVETO");
                break;
                
            case TYPE_PLAY_ACTION_AND_WAIT:
                buf.append ("type=TYPE_PLAY_ACTION_AND_WAIT");
                break;
                
            case TYPE_DELAY:
                buf.append ("type=TYPE_DELAY");
                break;
                
            case TYPE_SHOWUI:
                buf.append ("type=TYPE_SHOWUI");
                break;

            case TYPE_SHOW_ROOT_MENU:
                buf.append ("type=TYPE_SHOW_ROOT_MENU");
                break;

            case TYPE_SHOW_BIG_EFFECT:
                buf.append ("type=TYPE_SHOW_BIG_EFFECT");
                break;
                
            case TYPE_ADD_STATUS:
                buf.append ("type=TYPE_ADD_STATUS");
                break;
                
            case TYPE_CHANGED_HP:
                buf.append ("type=TYPE_CHANGED_HP");
                break;

            case TYPE_HAPPEN_EVENT:
                buf.append ("type=TYPE_HAPPEN_EVENT");
                break;

            case TYPE_VIEW_TEXT:
                buf.append ("type=TYPE_VIEW_TEXT");
                break;

            case TYPE_REMOVE_ROLE:
                buf.append ("type=TYPE_REMOVE_ROLE");
                break;
                
            case TYPE_CHANGED_X_MIRROR:
                buf.append ("type=TYPE_CHANGED_X_MIRROR");
                break;

            case TYPE_CHANGED_MP:
                buf.append ("type=TYPE_CHANGED_MP");
                break;

            case TYPE_PLAY_ACTION:
                buf.append ("type=TYPE_PLAY_ACTION");
                break;
                
            case TYPE_TIME_SLOW_DOWN:
                buf.append ("type=TYPE_TIME_SLOW_DOWN");
                break;
                
            case TYPE_TIME_BE_NORMAL:
                buf.append ("type=TYPE_TIME_BE_NORMAL");
                break;
                
            case TYPE_UPDATE_TO_ZHANLI_ACTION:
                buf.append ("type=TYPE_UPDATE_TO_ZHANLI_ACTION");
                break;
                
            case TYPE_SHOW_IMMUNITY:
                buf.append ("type=TYPE_SHOW_IMMUNITY");
                break;
                
            case TYPE_MISS:
                buf.append ("type=TYPE_MISS");
                break;
                
            case TYPE_SET_HP:
                buf.append ("type=TYPE_SET_HP");
                break;
                
            case TYPE_SET_MP:
                buf.append ("type=TYPE_SET_MP");
                break;
                
            case TYPE_DO_WIN_TYPE:
                buf.append ("type=TYPE_DO_WIN_TYPE");
                break;
                
            case TYPE_ADD_ROLE:
                buf.append ("type=TYPE_ADD_ROLE");
                break;
                
            case TYPE_INVOKE_VALID_ALL_ROLES:
                buf.append ("type=TYPE_INVOKE_VALID_ALL_ROLES");
                break;
                
            case TYPE_SET_DEFENSING:
                buf.append ("type=TYPE_SET_DEFENSING");
                break;
                
            case TYPE_CHECK_PLAY_DEFENSING_ANI:
                buf.append ("type=TYPE_CHECK_PLAY_DEFENSING_ANI");
                break;
                
            case TYPE_PLAY_ROLE_EFFECT:
                buf.append ("type=TYPE_PLAY_ROLE_EFFECT");
                break;
        }
        buf.append (";");
        if (args != null)
        {
            for (int i = 0; i < args.length; i++)
            {
                buf.append (args [i]);
                if (i != args.length - 1)
                    buf.append (",");
            }
        } 
        buf.append ("]");
        return buf.toString ();
    }
}
