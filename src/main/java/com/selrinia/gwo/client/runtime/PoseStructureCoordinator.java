/*
 * Shares one coordinator per combination of definition, animation set, resource and five
 * configuration objects. Each coordinator rebuilds its animation snapshot and numeric bindings
 * only when structural inputs change. Each prepare call first probes: it reads generation counters
 * from RuntimeGunClient, buckets aim, sprint and action progress, and compares these with the
 * values committed at the last compile. Only a difference runs compile, which captures a snapshot,
 * compiles bindings and commits the probed readings. refreshInto then writes per-frame values
 * through the current bindings.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.animation.RuntimeGunState;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.render.context.PoseUpdate;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import net.minecraft.world.item.ItemStack;

public final class PoseStructureCoordinator {
    /**
     * Static registry shared by every caller. acquire scans it in order, and an entry stays until
     * release or clear.
     */
    private static final List<PoseStructureCoordinator> LIVE = new ArrayList<>();
    private final GunDefinition definition; private final GunAnimationCache.AnimationSet animations;
    private final Object resource,texture,item,modules,arm,shader; private RuntimeAnimationSnapshot snapshot;
    private long generation; private RuntimePoseGraph.NumericBindings bindings;
    private long actionGen=Long.MIN_VALUE, variableGen, propertyGen, weaponGen, runtimeStateGen;
    private String baseClip=""; private int aimBucket,sprintBucket,actionBucket,emptyBucket,fireModeBucket,ammoCount=Integer.MIN_VALUE,capacityCount=Integer.MIN_VALUE;
    /**
     * The probed* fields hold the last probe's readings. compile copies them into the committed
     * fields, so a probe that does not lead to a compile leaves the committed state unchanged.
     */
    private int resolverCount, compileCount; private final int[] actionThresholds; private long probedVariableGen,probedPropertyGen,probedWeaponGen,probedRuntimeStateGen; private int probedAimBucket,probedSprintBucket,probedActionBucket,probedEmptyBucket,probedFireMode,probedAmmo,probedCapacity; private String probedBaseClip;

    private PoseStructureCoordinator(GunDefinition definition, GunAnimationCache.AnimationSet animations,
        Object resource, Object texture, Object item, Object modules, Object arm, Object shader) {
        this.definition=definition; this.animations=animations; this.resource=resource; this.texture=texture; this.item=item;
        this.modules=modules; this.arm=arm; this.shader=shader;
        this.actionThresholds=compileActionThresholds(definition==null?null:definition.poseGraph());
    }
    /**
     * Definition, animations and resource must be the same objects. The other five only need to be
     * equal, so distinct but equal module or shader objects share one coordinator and its cached
     * snapshot.
     */
    public static PoseStructureCoordinator acquire(GunDefinition definition, GunAnimationCache.AnimationSet animations,
        Object resource, Object texture, Object item, Object modules, Object arm, Object shader) {
        for (int i=0;i<LIVE.size();i++){
            PoseStructureCoordinator c=LIVE.get(i);
            if (c.definition==definition && c.animations==animations && c.resource==resource &&
                Objects.equals(c.texture,texture) && Objects.equals(c.item,item) && Objects.equals(c.modules,modules) &&
                Objects.equals(c.arm,arm) && Objects.equals(c.shader,shader)) return c;
        }
        PoseStructureCoordinator c=new PoseStructureCoordinator(definition,animations,resource,texture,item,modules,arm,shader);
        LIVE.add(c); return c;
    }
    /**
     * Passes 0 for both owner generations, so those two inputs never trigger a rebuild through
     * this overload.
     */
    public RuntimeAnimationSnapshot prepare(RuntimeBaseSample base, ItemStack stack, float aim, float sprint, int fireMode) {
        return prepare(base,stack,aim,sprint,fireMode,0L,0L);
    }
    /** Production entry point; invalidation follows the weapon status and runtime gun state generations,
     *  and the stack is only inspected for conditions when the snapshot has to be rebuilt. */
    public RuntimeAnimationSnapshot prepareProduction(RuntimeBaseSample base, ItemStack stack, float aim,
                                                      float sprint, int fireMode) {
        return prepare(base,stack,aim,sprint,fireMode,
            GunWeaponStatus.INSTANCE.poseStructuralStateGeneration(),
            RuntimeGunState.structuralGeneration());
    }
    /** Entry point with explicit owner generations. */
    RuntimeAnimationSnapshot prepare(RuntimeBaseSample base, ItemStack stack, float aim,
                                     float sprint, int fireMode, long weaponGeneration, long runtimeStateGeneration) {
        // A null or empty stack reads as -1 ammo and -1 capacity. A change in either value between
        // calls forces a rebuild. The condition view is only built when a rebuild happens.
        int ammo=stack==null||stack.isEmpty()?-1:GunData.ammo(stack), capacity=stack==null||stack.isEmpty()?-1:GunData.capacity(stack);
        boolean invalid=probe(base,aim,sprint,fireMode,weaponGeneration,runtimeStateGeneration,ammo,capacity);
        if (invalid) compile(base,PoseConditionStateView.from(stack,definition),aim);
        return snapshot;
    }
    /**
     * Ammo and capacity come from the view's "ammo" and "capacity" states. They default to -1 when
     * missing or unparsable, the same as an empty stack in prepare.
     */
    public RuntimeAnimationSnapshot prepareView(RuntimeBaseSample base, PoseConditionStateView view,
                                                float aim, float sprint, int fireMode, long weaponGeneration, long runtimeStateGeneration) {
        int ammo = intState(view, "ammo", -1);
        int capacity = intState(view, "capacity", -1);
        boolean invalid = probe(base,aim,sprint,fireMode,weaponGeneration,runtimeStateGeneration,ammo,capacity);
        if (invalid) compile(base,view,aim);
        return snapshot;
    }
    /**
     * Returns whether the cached snapshot is stale. The current readings are always stored in the
     * probed fields, even when nothing changed, so compile can commit the exact values this probe
     * compared.
     */
    private boolean probe(RuntimeBaseSample base, float aim, float sprint, int fireMode,
                          long weaponGeneration, long runtimeStateGeneration, int ammo, int capacity) {
        RuntimeGunClient client=RuntimeGunClient.INSTANCE; long currentActionGen=client.animations().structuralGeneration(),
            currentVariableGen=client.tasks().variables().structuralGeneration(), currentPropertyGen=client.properties().structuralGeneration();
        // The bucket function gives 0 at or below 0, 2 at or above 1 and 1 in between. An aim of
        // 0.3 or 0.7 therefore lands in the same bucket and does not force a rebuild.
        int currentAimBucket=bucket(aim),currentSprintBucket=bucket(sprint),currentEmptyBucket=base!=null&&base.empty()?1:0; String currentBaseClip=base!=null&&base.clipName()!=null?base.clipName():"";
        // An action_progress variable that is not set is read as 1000, the top of the clamped
        // range.
        int currentActionBucket=actionBucket(client.tasks().variables().getInt("action_progress", 1000));
        // The first call is always invalid because snapshot is still null. && binds tighter than
        // ||, so the stale-source check only runs once bindings exist.
        boolean invalid= snapshot==null || !Objects.equals(currentBaseClip,baseClip) || currentActionGen!=actionGen || currentVariableGen!=variableGen || currentPropertyGen!=propertyGen || currentAimBucket!=aimBucket || weaponGeneration!=weaponGen || runtimeStateGeneration!=runtimeStateGen || currentSprintBucket!=sprintBucket || currentActionBucket!=actionBucket || currentEmptyBucket!=emptyBucket || fireMode!=fireModeBucket || ammo!=ammoCount || capacity!=capacityCount || bindings!=null && !bindings.sourcesCurrent(client.animations());
        probedVariableGen=currentVariableGen;probedPropertyGen=currentPropertyGen;probedWeaponGen=weaponGeneration;probedRuntimeStateGen=runtimeStateGeneration;probedAimBucket=currentAimBucket;probedSprintBucket=currentSprintBucket;probedActionBucket=currentActionBucket;probedEmptyBucket=currentEmptyBucket;probedFireMode=fireMode;probedAmmo=ammo;probedCapacity=capacity;probedBaseClip=currentBaseClip; return invalid;
    }
    private void compile(RuntimeBaseSample base, PoseConditionStateView view, float aim) {
        // The aim value is fixed into the lambda, which ignores its argument.
        snapshot=RuntimeAnimationSnapshot.captureWithAimView(definition,animations,base,view,ignored->aim);
        bindings=RuntimePoseGraph.compileBindings(snapshot);
        // Unlike the other committed fields, actionGen is read again after the snapshot and
        // bindings are built, not taken from the probe.
        actionGen=RuntimeGunClient.INSTANCE.animations().structuralGeneration();
        variableGen=probedVariableGen;propertyGen=probedPropertyGen;weaponGen=probedWeaponGen;runtimeStateGen=probedRuntimeStateGen;aimBucket=probedAimBucket;sprintBucket=probedSprintBucket;actionBucket=probedActionBucket;emptyBucket=probedEmptyBucket;fireModeBucket=probedFireMode;ammoCount=probedAmmo;capacityCount=probedCapacity;baseClip=probedBaseClip;
        // All three counters advance together, once per compile.
        generation++;resolverCount++;compileCount++;
    }
    /**
     * Uses the bindings from the last compile, so prepare should run first whenever the structure
     * may have changed.
     */
    public PoseUpdate refreshInto(PoseUpdate target, RuntimeBaseSample base, float aim, float recoil,
                                  float progress, Map<String,String> variables, PoseUpdate.LayerWriter writer) {
        return RuntimePoseGraph.refreshInto(bindings,target,definition,animations,base,aim,recoil,progress,variables,writer);
    }
    public long generation(){return generation;} public int resolverCount(){return resolverCount;}
    public RuntimeAnimationSnapshot snapshot(){return snapshot;} public int compileCount(){return compileCount;}
    public static void clear(){LIVE.clear();}
    /**
     * After release, a later acquire with the same inputs creates a new coordinator, which must
     * compile again.
     */
    public void release(){LIVE.remove(this);} public static int liveCount(){return LIVE.size();} private static int bucket(float v){return v<=0f?0:v>=1f?2:1;}
    private static int intState(PoseConditionStateView view, String key, int fallback) {
        if (view == null) return fallback;
        String value = view.gunStates().get(key);
        if (value == null || value.isBlank()) return fallback;
        try { return Integer.parseInt(value); } catch (NumberFormatException ignored) { return fallback; }
    }
    private int actionBucket(int value){ return actionBucket(actionThresholds,value); }
    /**
     * Binary search that returns how many thresholds are at or below the clamped value. With
     * thresholds {250,750}: 100 gives 0, 250 gives 1, 800 gives 2 and 5000 clamps to 1000 and
     * gives 2. An empty array always gives 0.
     */
    static int actionBucket(int[] thresholds, int value){
        int v=Math.clamp(value,0,1000), lo=0, hi=thresholds.length;
        while(lo<hi){int mid=(lo+hi)>>>1; if(v<thresholds[mid]) hi=mid; else lo=mid+1;}
        return lo;
    }
    /**
     * For each layer with a ramp of at least four entries, records every t from 1 to 1000 where
     * the weight crosses between zero and positive. If a weight turns positive at 300, then 300
     * becomes a threshold and progress 299 and 300 fall into different buckets. The TreeSet yields
     * the sorted, unique array that actionBucket's search requires.
     */
    static int[] compileActionThresholds(GunDefinition.PoseGraphSettings settings){
        if(settings==null||settings.layers().isEmpty()) return new int[0];
        TreeSet<Integer> values=new TreeSet<>();
        for(GunDefinition.PoseGraphLayer layer:settings.layers().values()){
            int[] ramp=layer.actionProgressWeight();
            if(ramp==null||ramp.length<4) continue;
            for(int t=1;t<=1000;t++) if((layer.actionProgressWeight(t-1)>0f)!=(layer.actionProgressWeight(t)>0f)) values.add(t);
        }
        if(values.isEmpty()) return new int[0];
        int[] result=new int[values.size()]; int i=0; for(int value:values) result[i++]=value; return result;
    }
    public int layerCount() { return bindings == null ? 0 : bindings.layerCount(); }
}
