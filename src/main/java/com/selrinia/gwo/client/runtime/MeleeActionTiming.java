/*
 * Converts a melee attack's authored impact, chain-open and duration seconds into progress
 * fractions. It uses those fractions to pick an action phase and to decide whether an incoming
 * melee task interrupts the running one or queues behind it. Timing comes from a per-attack entry
 * matched by task id and dispatched state name, and falls back to the weapon-wide melee settings.
 * Non-melee tasks, missing settings and non-positive durations get fixed defaults instead.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.runtime.ActionCatalog;
import com.selrinia.gwo.runtime.RuntimeActionPhase;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Melee timeline: maps authored impact and chain-open times to action phases and to interrupt
 * decisions between chained melee attacks.
 */
public final class MeleeActionTiming {
    /**
     * The same blend time is returned for both interrupt and queue results, so chained swings
     * crossfade alike either way.
     */
    private static final float CHAIN_TRANSITION_SECONDS = 0.035f;

    private MeleeActionTiming(){}

    /**
     * Example: chainOpenTime 0.3 over duration 0.5 gives 0.6, so incoming melee at active time
     * 0.59 queues and at 0.6 interrupts.
     */
    public static AnimationInterruptPolicy.Resolution resolve(GunDefinition.MeleeSettings settings,RuntimeGunTaskHandler.Task active,RuntimeGunTaskHandler.Task incoming,float activeNormalizedTime){
        if(settings==null||!isMelee(active)||!isMelee(incoming))
            return AnimationInterruptPolicy.Resolution.DEFAULT;
        var timing=timing(settings,active);
        float progress=Math.clamp(activeNormalizedTime,0f,1f);
        // The small epsilon lets a time sitting exactly on the chain-open boundary count as open
        // despite float rounding.
        return progress+0.00001f>=chainOpenProgress(timing)
            ?new AnimationInterruptPolicy.Resolution(AnimationInterruptPolicy.Decision.INTERRUPT,CHAIN_TRANSITION_SECONDS,0,"melee_chain_open")
            :new AnimationInterruptPolicy.Resolution(AnimationInterruptPolicy.Decision.QUEUE,CHAIN_TRANSITION_SECONDS,0,"melee_recovery_buffer");
    }

    /**
     * normalizedProgress is in thousandths, so 1000 is the end of the attack. Tasks that are not
     * melee, or whose weapon definition can't be found, get the fallback, or ACTION when the
     * fallback is null.
     */
    public static RuntimeActionPhase phase(RuntimeGunTaskHandler.Task task,int normalizedProgress,RuntimeActionPhase fallback){
        if(!isMelee(task))
            return fallback==null?RuntimeActionPhase.ACTION:fallback;
        var settings=settings(task);
        return settings==null?(fallback==null?RuntimeActionPhase.ACTION:fallback):phase(timing(settings,task),normalizedProgress);
    }

    static RuntimeActionPhase phase(GunDefinition.MeleeSettings settings,int normalizedProgress){
        return settings==null?RuntimeActionPhase.ACTION:phase(new Timing(settings.impactTime(),settings.chainOpenTime(),settings.duration()),normalizedProgress);
    }

    /**
     * Example: impact 0.15 and chain open 0.3 over duration 0.5 give 0.3 and 0.6. A progress of
     * 450 reads as 0.45, which falls in ACTION. If chain open is at or before impact, the ACTION
     * band is empty.
     */
    private static RuntimeActionPhase phase(Timing timing,int normalizedProgress){
        float progress=Math.clamp(normalizedProgress/1000f,0f,1f);
        if(progress<impactProgress(timing))
            return RuntimeActionPhase.ENTER;
        if(progress<chainOpenProgress(timing))
            return RuntimeActionPhase.ACTION;
        return RuntimeActionPhase.EXIT;
    }

    /**
     * Example: duration 0.4 gives 400 + 100 = 500 ms, and null settings give 250.
     */
    public static long inputBufferWindowMs(GunDefinition.MeleeSettings settings){
        if(settings==null)
            return 250L;
        // Attack duration plus a small margin, clamped so extreme lengths cannot stretch the buffer without bound.
        return Math.clamp(Math.round(settings.duration()*1000f)+100L,250L,2_000L);
    }

    static float impactProgress(GunDefinition.MeleeSettings settings){
        return settings==null?0f:impactProgress(new Timing(settings.impactTime(),settings.chainOpenTime(),settings.duration()));
    }

    static float chainOpenProgress(GunDefinition.MeleeSettings settings){
        return settings==null?1f:chainOpenProgress(new Timing(settings.impactTime(),settings.chainOpenTime(),settings.duration()));
    }

    private static float impactProgress(Timing timing){
        // A non-positive duration puts impact at the start while chain open sits at the end. The
        // attack then reads as ACTION until progress reaches 1.
        if(timing.duration()<=0f)
            return 0f;
        return Math.clamp(timing.impactTime()/timing.duration(),0f,1f);
    }

    private static float chainOpenProgress(Timing timing){
        if(timing.duration()<=0f)
            return 1f;
        return Math.clamp(timing.chainOpenTime()/timing.duration(),0f,1f);
    }

    private static boolean isMelee(RuntimeGunTaskHandler.Task task){
        if(task==null)
            return false;
        var action=ActionCatalog.find(task.id());
        return action!=null&&action.family()==ActionCatalog.Family.MELEE;
    }

    /**
     * Only the first start event whose stack maps to a registered definition is used, and later
     * events are ignored.
     */
    private static GunDefinition.MeleeSettings settings(RuntimeGunTaskHandler.Task task){
        if(!(task instanceof RuntimeGunTaskHandler.AnimationDispatchTask animation))
            return null;
        for(var dispatch:animation.startEvents()){
            var stack=dispatch==null?ItemStack.EMPTY:dispatch.stack();
            var id=stack==null||stack.isEmpty()?null:GunData.contentId(stack);
            var definition=id==null?null:WeaponContentRegistry.get(id);
            if(definition!=null)
                return definition.melee();
        }
        return null;
    }

    private static Timing timing(GunDefinition.MeleeSettings settings,RuntimeGunTaskHandler.Task task){
        // The first dispatch whose state names an authored attack wins. Null settings yield timing
        // 0/1/1, so impact comes at once and chain open only at the end.
        if(settings!=null&&task instanceof RuntimeGunTaskHandler.AnimationDispatchTask animation)
            for(var dispatch:animation.startEvents()){
                var attack=dispatch==null?null:settings.attack(task.id(),dispatch.stateName());
                if(attack!=null)
                    return new Timing(attack.impactTime(),attack.chainOpenTime(),attack.duration());
            }
        return settings==null?new Timing(0f,1f,1f):new Timing(settings.impactTime(),settings.chainOpenTime(),settings.duration());
    }

    private record Timing(float impactTime,float chainOpenTime,float duration){}
}
