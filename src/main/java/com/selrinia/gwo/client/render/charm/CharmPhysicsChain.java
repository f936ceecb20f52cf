/*
 * Simulates a hanging chain of points that follows a driver matrix, and turns the solved points
 * back into per-bone matrices. Each frame, reset or beginDriverFrame moves the driver-space
 * targets, carries the points along with part of the root motion and stores the collider matrices.
 * step then integrates with Verlet, solves XPBD distance and bend constraints, applies a cone
 * limit and colliders, and corrects velocities after collisions. globals blends renderPrevious
 * toward positions and converts the result into driver-local bone matrices. step does nothing
 * until reset has run, whether called directly or through beginDriverFrame or globals.
 */
package com.selrinia.gwo.client.render.charm;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Point 0 is the root, and point i (for i > 0) is the origin of bone i - 1. Bone lookups therefore
 * shift by one index, as in collisionRadius(index - 1) and dynamicIndex + 1.
 */
final class CharmPhysicsChain {
	private static final float EPSILON = 1.0E-6F;
	/**
	 * Scales settings.gravity() into a per-step displacement of -5 * gravity * seconds².
	 */
	private static final float GRAVITY_UNITS = 5.0F;

	private final CharmPhysicsSettings settings;
	private final List<String> boneNames;
	private final Matrix4f[] bindGlobals;
	private final Vector3f[] bindPoints;
	/**
	 * previous holds the Verlet history, so (positions - previous) is the implied velocity.
	 * renderPrevious holds the positions at the start of the last step, for interpolation.
	 */
	private final Vector3f[] positions;
	private final Vector3f[] previous;
	private final Vector3f[] renderPrevious;
	/**
	 * Bind points moved into world space by the latest driver. Anchors are pinned to these, and
	 * the cone limit takes its reference direction from them.
	 */
	private final Vector3f[] targetBindPoints;
	/**
	 * Rest lengths of segment i to i+1, and of the bend span i to i+2. transformBindPoints
	 * recomputes both so they follow any scale in the driver.
	 */
	private final float[] lengths;
	private final float[] bendLengths;
	private final float[] inverseMasses;
	/**
	 * Accumulated XPBD multipliers, one per constraint. step zeroes them before its iterations
	 * start.
	 */
	private final float[] distanceLambdas;
	private final float[] bendLambdas;
	/**
	 * Total displacement the colliders gave each point during the current step, read by
	 * applyCollisionVelocityResponse.
	 */
	private final Vector3f[] collisionCorrections;
	private final Vector3f previousRoot = new Vector3f();
	private final Quaternionf previousRotation = new Quaternionf();
	/**
	 * colliderDriver maps driver-local space to world space, and colliderMotion maps collision
	 * space to driver-local space. The inverses map the other way.
	 */
	private final Matrix4f colliderDriver = new Matrix4f();
	private final Matrix4f inverseColliderDriver = new Matrix4f();
	private final Matrix4f colliderMotion = new Matrix4f();
	private final Matrix4f inverseColliderMotion = new Matrix4f();
	private boolean initialized;

	CharmPhysicsChain(CharmPhysicsSettings settings, List<String> boneNames, List<Matrix4f> bindGlobals) {
		// There must be one more matrix than bone names. For example, 3 bones need 4 matrices,
		// which give 4 points, 3 lengths and 2 bend lengths.
		if (boneNames == null || bindGlobals == null || bindGlobals.size() != boneNames.size() + 1) {
			throw new IllegalArgumentException("Charm chain requires one root bind matrix plus one per dynamic bone");
		}
		this.settings = settings;
		this.boneNames = List.copyOf(boneNames);
		// Each matrix is copied, so later changes to the caller's matrices do not alter the bind
		// pose.
		this.bindGlobals = bindGlobals.stream().map(Matrix4f::new).toArray(Matrix4f[]::new);
		this.bindPoints = new Vector3f[this.bindGlobals.length];
		this.positions = new Vector3f[this.bindGlobals.length];
		this.previous = new Vector3f[this.bindGlobals.length];
		this.renderPrevious = new Vector3f[this.bindGlobals.length];
		this.targetBindPoints = new Vector3f[this.bindGlobals.length];
		this.lengths = new float[this.bindGlobals.length - 1];
		this.bendLengths = new float[Math.max(0, this.bindGlobals.length - 2)];
		this.inverseMasses = new float[this.bindGlobals.length];
		this.distanceLambdas = new float[lengths.length];
		this.bendLambdas = new float[bendLengths.length];
		this.collisionCorrections = new Vector3f[this.bindGlobals.length];
		for (int i = 0; i < this.bindGlobals.length; i++) {
			bindPoints[i] = this.bindGlobals[i].getTranslation(new Vector3f());
			positions[i] = new Vector3f();
			previous[i] = new Vector3f();
			renderPrevious[i] = new Vector3f();
			targetBindPoints[i] = new Vector3f();
			collisionCorrections[i] = new Vector3f();
			// Inverse mass 0 keeps the root fixed during constraint solving.
			inverseMasses[i] = i == 0 ? 0.0F : 1.0F;
			if (i > 0 && bindPoints[i].distance(bindPoints[i - 1]) <= EPSILON) {
				throw new IllegalArgumentException("Charm chain contains a zero-length segment at " + boneNames.get(i - 1));
			}
		}
		// In chains of more than two points, point 1 (the first bone origin) is also fixed.
		if (inverseMasses.length > 2) inverseMasses[1] = 0;
		// For example, a terminalMass of 2 gives an inverse mass of 0.5, so the tip takes a
		// smaller share of each constraint correction.
		inverseMasses[inverseMasses.length - 1] = 1 / settings.terminalMass();
		// These bind-space bend lengths are overwritten by transformBindPoints on the first reset.
		for (int i = 0; i < bendLengths.length; i++) bendLengths[i] = bindPoints[i].distance(bindPoints[i + 2]);
	}

	void reset(Matrix4f driver) {
		reset(driver, new Matrix4f());
	}

	/**
	 * All three histories snap to the targets, so the chain starts with zero velocity and
	 * interpolation shows no jump.
	 */
	void reset(Matrix4f driver, Matrix4f collisionMotion) {
		transformBindPoints(driver);
		for (int i = 0; i < positions.length; i++) {
			positions[i].set(targetBindPoints[i]);
			previous[i].set(targetBindPoints[i]);
			renderPrevious[i].set(targetBindPoints[i]);
		}
		previousRoot.set(targetBindPoints[0]);
		// The rotation is normalised so that scale in the driver does not distort later delta
		// rotations.
		driver.getUnnormalizedRotation(previousRotation).normalize();
		updateColliderDriver(driver);
		updateColliderMotion(collisionMotion);
		initialized = true;
	}

	/**
	 * Compares the new root against previousRoot, so it has to be called before beginDriverFrame
	 * updates that value. For example, with resetDistance 4, a root jump of 5 returns true.
	 */
	boolean requiresReset(Matrix4f driver) {
		if (!initialized) return true;
		Vector3f root = driver.transformPosition(new Vector3f(bindPoints[0]));
		return !finite(root) || root.distance(previousRoot) > settings.resetDistance();
	}

	void beginDriverFrame(Matrix4f driver) {
		beginDriverFrame(driver, new Matrix4f());
	}

	/**
	 * Points follow only (1 - inertia) of the root motion. For example, with linearInertia 0.25, a
	 * root moving 1 unit shifts each point 0.75, and the constraints later pull in the remaining
	 * lag. All three histories get the same shift, so this carry does not change the implied
	 * velocity.
	 */
	void beginDriverFrame(Matrix4f driver, Matrix4f collisionMotion) {
		if (!initialized) {
			reset(driver);
			return;
		}
		transformBindPoints(driver);
		Vector3f nextRoot = targetBindPoints[0];
		Vector3f rootDelta = new Vector3f(nextRoot).sub(previousRoot);
		float linearFollow = 1.0F - settings.linearInertia();
		Quaternionf nextRotation = driver.getUnnormalizedRotation(new Quaternionf()).normalize();
		Quaternionf deltaRotation = new Quaternionf(nextRotation).mul(new Quaternionf(previousRotation).conjugate()).normalize();
		float angularFollow = 1.0F - settings.angularInertia();
		for (int i = firstMovablePoint(); i < positions.length; i++) {
			positions[i].fma(linearFollow, rootDelta);
			previous[i].fma(linearFollow, rootDelta);
			renderPrevious[i].fma(linearFollow, rootDelta);
			// An angular inertia near 1 skips the rotation carry entirely.
			if (angularFollow > EPSILON) {
				// The new root serves as the pivot for both the old and new position, because the
				// translation has already been applied above.
				followRotation(positions[i], nextRoot, nextRoot, deltaRotation, angularFollow);
				followRotation(previous[i], nextRoot, nextRoot, deltaRotation, angularFollow);
				followRotation(renderPrevious[i], nextRoot, nextRoot, deltaRotation, angularFollow);
			}
		}
		positions[0].set(nextRoot);
		previous[0].set(nextRoot);
		renderPrevious[0].set(nextRoot);
		pinFirstBoneOrigin();
		previousRoot.set(nextRoot);
		previousRotation.set(nextRotation);
		updateColliderDriver(driver);
		updateColliderMotion(collisionMotion);
	}

	void step(float seconds, int iterations) {
		// Returns early before reset and for non-positive time steps. An iteration count below 1
		// is treated as 1.
		if (!initialized || seconds <= 0.0F) return;
		for (int i = 0; i < positions.length; i++) {
			renderPrevious[i].set(positions[i]);
			collisionCorrections[i].zero();
		}
		Arrays.fill(distanceLambdas, 0);
		Arrays.fill(bendLambdas, 0);
		// For example, with velocityDamping 0.1, a point that moved 0.2 last step carries 0.18
		// into this one.
		float damping = 1.0F - settings.velocityDamping();
		// For example, with gravity 1 and seconds 0.05, each movable point drops 5 * 0.0025 =
		// 0.0125 units in y.
		float gravityStep = -GRAVITY_UNITS * settings.gravity() * seconds * seconds;
		for (int i = firstMovablePoint(); i < positions.length; i++) {
			Vector3f current = new Vector3f(positions[i]);
			positions[i].add(new Vector3f(positions[i]).sub(previous[i]).mul(damping));
			positions[i].y += gravityStep;
			previous[i].set(current);
		}
		// Anchors are pinned before solving, so the first constraint pass measures against the
		// exact driver targets.
		pinAnchors();
		// In each iteration, collisions follow the shape constraints so that points finish outside
		// the colliders. Pinning comes last so the anchors never drift.
		for (int iteration = 0; iteration < Math.max(1, iterations); iteration++) {
			satisfyDistances(seconds);
			satisfyBends(seconds);
			limitRootCone();
			resolveCollisions();
			pinAnchors();
		}
		// Runs once, after all iterations, using the accumulated corrections.
		applyCollisionVelocityResponse();
	}

	Map<String, Matrix4f> globals(Matrix4f driver) {
		return globals(driver, 1.0F);
	}

	/**
	 * interpolation is clamped to [0, 1]. A singular driver yields an empty map, because the
	 * points cannot be expressed in its local space.
	 */
	Map<String, Matrix4f> globals(Matrix4f driver, float interpolation) {
		if (!initialized) reset(driver);
		Matrix4f inverseDriver = new Matrix4f(driver);
		if (Math.abs(inverseDriver.determinant()) <= 1.0E-8F) return Map.of();
		inverseDriver.invert();
		Vector3f[] local = new Vector3f[positions.length];
		float alpha = Math.max(0.0F, Math.min(1.0F, interpolation));
		for (int i = 0; i < positions.length; i++) {
			Vector3f smooth = new Vector3f(renderPrevious[i]).lerp(positions[i], alpha);
			local[i] = inverseDriver.transformPosition(smooth);
		}
		Map<String, Matrix4f> result = new LinkedHashMap<>();
		// Each bone is aimed at the next point; the last bone has none, so it uses the direction
		// from the previous point.
		for (int i = 1; i < local.length; i++) {
			boolean incoming = i == local.length - 1;
			Vector3f bindDirection = incoming ? new Vector3f(bindPoints[i]).sub(bindPoints[i - 1])
					: new Vector3f(bindPoints[i + 1]).sub(bindPoints[i]);
			Vector3f solvedDirection = incoming ? new Vector3f(local[i]).sub(local[i - 1])
					: new Vector3f(local[i + 1]).sub(local[i]);
			Quaternionf rotation = rotationBetween(bindDirection, solvedDirection);
			// Moves the bind origin to zero, rotates, then moves to the solved point. The bind
			// global's origin therefore lands on local[i], turned by the bend of the chain.
			Matrix4f global = new Matrix4f().translate(local[i]).rotate(rotation)
					.translate(new Vector3f(bindPoints[i]).negate()).mul(bindGlobals[i]);
			result.put(boneNames.get(i - 1), global);
		}
		// Returns an unmodifiable map keyed by bone name.
		return Map.copyOf(result);
	}

	Vector3f position(int index) {
		return new Vector3f(positions[index]);
	}

	int pointCount() {
		return positions.length;
	}

	/**
	 * For example, if the driver scales by 2, a bind segment of 0.5 gets a rest length of 1.0.
	 */
	private void transformBindPoints(Matrix4f driver) {
		for (int i = 0; i < bindPoints.length; i++) {
			driver.transformPosition(bindPoints[i], targetBindPoints[i]);
			if (i > 0) lengths[i - 1] = targetBindPoints[i].distance(targetBindPoints[i - 1]);
			if (i > 1) bendLengths[i - 2] = targetBindPoints[i].distance(targetBindPoints[i - 2]);
		}
	}

	private void satisfyDistances(float seconds) {
		for (int segment = 0; segment < lengths.length; segment++) {
			satisfyXpbdDistance(segment, segment + 1, lengths[segment],
					settings.distanceCompliance(), distanceLambdas, segment, seconds);
		}
	}

	private void satisfyBends(float seconds) {
		for (int bend = 0; bend < bendLengths.length; bend++) {
			satisfyXpbdDistance(bend, bend + 2, bendLengths[bend],
					settings.bendCompliance(), bendLambdas, bend, seconds);
		}
	}

	// Compliant (XPBD) distance constraint between two points, accumulating its Lagrange multiplier.
	private void satisfyXpbdDistance(int first, int second, float restLength, float compliance, float[] lambdas, int lambdaIndex, float seconds) {
		// The update is alpha = compliance / dt², then Δλ = (-C - alpha·λ) / (w1 + w2 + alpha).
		// For example, with compliance 0, w1 = 0, w2 = 1, distance 1.2 and rest 1, Δλ is -0.2 and
		// the second point moves 0.2 inward. It returns when the points coincide (no direction
		// exists) or when both are pinned with zero compliance.
		Vector3f delta = new Vector3f(positions[second]).sub(positions[first]);
		float distance = delta.length();
		if (distance <= EPSILON) return;
		float firstWeight = inverseMasses[first];
		float secondWeight = inverseMasses[second];
		float alpha = compliance / Math.max(EPSILON, seconds * seconds);
		float denominator = firstWeight + secondWeight + alpha;
		if (denominator <= EPSILON) return;
		float constraint = distance - restLength;
		float deltaLambda = (-constraint - alpha * lambdas[lambdaIndex]) / denominator;
		lambdas[lambdaIndex] += deltaLambda;
		delta.mul(1 / distance);
		if (firstWeight > 0) positions[first].fma(-firstWeight * deltaLambda, delta);
		if (secondWeight > 0) positions[second].fma(secondWeight * deltaLambda, delta);
	}

	/**
	 * Keeps segment 1→2 within maxAngleDegrees of its driver-space target direction. For example,
	 * with a 30° limit, a segment at 50° is rotated back to 30° in the plane of the two directions
	 * and set to rest length lengths[1].
	 */
	private void limitRootCone() {
		if (positions.length < 3) return;
		float maximum = (float) Math.toRadians(settings.maxAngleDegrees());
		float cosineMaximum = (float) Math.cos(maximum);
		Vector3f reference = new Vector3f(targetBindPoints[2]).sub(targetBindPoints[1]);
		Vector3f current = new Vector3f(positions[2]).sub(positions[1]);
		if (reference.lengthSquared() <= EPSILON || current.lengthSquared() <= EPSILON) return;
		reference.normalize();
		current.normalize();
		float dot = Math.max(-1.0F, Math.min(1.0F, reference.dot(current)));
		if (dot >= cosineMaximum) return;
		Vector3f axis = new Vector3f(reference).cross(current);
		// Opposite directions have a zero cross product, so any perpendicular axis is used
		// instead.
		if (axis.lengthSquared() <= EPSILON) axis = orthogonal(reference);
		axis.normalize();
		Vector3f limited = new Quaternionf().fromAxisAngleRad(axis, maximum)
				.transform(reference).mul(lengths[1]);
		positions[2].set(positions[1]).add(limited);
	}

	private void resolveCollisions() {
		if (settings.colliders().isEmpty()) return;
		// Each movable point goes world → driver-local → collision space, is tested against every
		// collider, and then goes back the same way. Colliders run in list order, so a later
		// collider can push a point into an earlier one; further iterations reduce this.
		for (int index = firstMovablePoint(); index < positions.length; index++) {
			Vector3f before = new Vector3f(positions[index]);
			Vector3f local = inverseColliderDriver.transformPosition(new Vector3f(positions[index]));
			Vector3f collisionLocal = inverseColliderMotion.transformPosition(new Vector3f(local));
			float pointRadius = settings.collisionRadius(index - 1);
			for (CharmPhysicsSettings.Collider collider : settings.colliders()) {
				if (collider instanceof CharmPhysicsSettings.Plane plane) {
					collidePlane(collisionLocal, pointRadius, plane);
				} else if (collider instanceof CharmPhysicsSettings.Sphere sphere) {
					collideSphere(collisionLocal, pointRadius, sphere.center(), sphere.radius());
				} else if (collider instanceof CharmPhysicsSettings.Capsule capsule) {
					collideCapsule(collisionLocal, pointRadius, capsule);
				} else if (collider instanceof CharmPhysicsSettings.Box box) {
					collideBox(collisionLocal, pointRadius, box);
				}
			}
			colliderMotion.transformPosition(collisionLocal, local);
			colliderDriver.transformPosition(local, positions[index]);
			collisionCorrections[index].add(new Vector3f(positions[index]).sub(before));
		}
		resolveRigidBodyProbes();
	}

	private void resolveRigidBodyProbes() {
		// A probe is a sphere attached to a bone. Its offset is rotated by the bone's solved
		// rotation around the bone origin. If a collider moves the sphere, the bone origin is
		// moved by the same amount. Probes naming bones outside this chain are skipped.
		for (CharmPhysicsSettings.Probe probe : settings.collisionProbes()) {
			int dynamicIndex = boneNames.indexOf(probe.bone());
			if (dynamicIndex < 0) continue;
			int pointIndex = dynamicIndex + 1;
			Vector3f before = new Vector3f(positions[pointIndex]);
			Vector3f pivot = inverseColliderDriver.transformPosition(new Vector3f(positions[pointIndex]));
			Quaternionf rotation = solvedBoneRotation(pointIndex);
			Vector3f center = rotation.transform(new Vector3f(probe.offset())).add(pivot);
			Vector3f collisionCenter = inverseColliderMotion.transformPosition(new Vector3f(center));
			for (CharmPhysicsSettings.Collider collider : settings.colliders()) {
				if (collider instanceof CharmPhysicsSettings.Plane plane) {
					collidePlane(collisionCenter, probe.radius(), plane);
				} else if (collider instanceof CharmPhysicsSettings.Sphere sphere) {
					collideSphere(collisionCenter, probe.radius(), sphere.center(), sphere.radius());
				} else if (collider instanceof CharmPhysicsSettings.Capsule capsule) {
					collideCapsule(collisionCenter, probe.radius(), capsule);
				} else if (collider instanceof CharmPhysicsSettings.Box box) {
					collideBox(collisionCenter, probe.radius(), box);
				}
			}
			Vector3f correctedCenter = colliderMotion.transformPosition(collisionCenter, new Vector3f());
			Vector3f correction = correctedCenter.sub(center);
			// Corrections shorter than about 0.001 units are ignored.
			if (correction.lengthSquared() <= EPSILON) continue;
			pivot.add(correction);
			colliderDriver.transformPosition(pivot, positions[pointIndex]);
			collisionCorrections[pointIndex].add(new Vector3f(positions[pointIndex]).sub(before));
		}
	}

	/**
	 * The velocity without the collision push is split along the push direction. The tangent is
	 * scaled by (1 - friction), and inward motion is reflected and scaled by restitution. For
	 * example, with restitution 0.5, a normal speed of -0.2 becomes 0.1. previous is rewritten so
	 * the next Verlet step uses this velocity.
	 */
	private void applyCollisionVelocityResponse() {
		float tangentScale = 1.0F - settings.collisionFriction();
		for (int index = firstMovablePoint(); index < positions.length; index++) {
			Vector3f correction = collisionCorrections[index];
			if (correction.lengthSquared() <= EPSILON) continue;
			Vector3f normal = new Vector3f(correction).normalize();
			Vector3f velocity = new Vector3f(positions[index]).sub(previous[index]).sub(correction);
			float normalSpeed = velocity.dot(normal);
			Vector3f tangent = new Vector3f(velocity).fma(-normalSpeed, normal).mul(tangentScale);
			float resolvedNormalSpeed = normalSpeed < 0 ? -normalSpeed * settings.collisionRestitution() : normalSpeed;
			Vector3f resolvedVelocity = tangent.fma(resolvedNormalSpeed, normal);
			previous[index].set(positions[index]).sub(resolvedVelocity);
		}
	}

	/**
	 * Uses the same direction rule as globals, but on the current positions in driver-local space
	 * rather than on interpolated ones.
	 */
	private Quaternionf solvedBoneRotation(int pointIndex) {
		Vector3f[] local = new Vector3f[positions.length];
		for (int index = 0; index < positions.length; index++) {
			local[index] = inverseColliderDriver.transformPosition(new Vector3f(positions[index]));
		}
		boolean incoming = pointIndex == local.length - 1;
		Vector3f bindDirection = incoming ? new Vector3f(bindPoints[pointIndex]).sub(bindPoints[pointIndex - 1])
				: new Vector3f(bindPoints[pointIndex + 1]).sub(bindPoints[pointIndex]);
		Vector3f solvedDirection = incoming ? new Vector3f(local[pointIndex]).sub(local[pointIndex - 1])
				: new Vector3f(local[pointIndex + 1]).sub(local[pointIndex]);
		return rotationBetween(bindDirection, solvedDirection);
	}

	private void updateColliderDriver(Matrix4f driver) {
		colliderDriver.set(driver);
		inverseColliderDriver.set(driver);
		if (Math.abs(inverseColliderDriver.determinant()) > 1.0E-8F) inverseColliderDriver.invert();
	}

	/**
	 * A null or singular motion matrix falls back to identity in both directions, so collisions
	 * then run in driver-local space.
	 */
	private void updateColliderMotion(Matrix4f motion) {
		colliderMotion.set(motion == null ? new Matrix4f() : motion);
		inverseColliderMotion.set(colliderMotion);
		if (Math.abs(inverseColliderMotion.determinant()) > 1.0E-8F) {
			inverseColliderMotion.invert();
		} else {
			colliderMotion.identity();
			inverseColliderMotion.identity();
		}
	}

	// The root and, in longer chains, the first bone origin are pinned to the driver.
	private int firstMovablePoint() {
		// For example, 2 points give 1 and 4 points give 2.
		return positions.length > 2 ? 2 : 1;
	}

	/**
	 * Only positions is set, because anchors are never integrated and so need no history.
	 */
	private void pinAnchors() {
		positions[0].set(targetBindPoints[0]);
		if (positions.length > 2) positions[1].set(targetBindPoints[1]);
	}

	/**
	 * Also sets the histories, so the pinned point shows no velocity or interpolation motion.
	 */
	private void pinFirstBoneOrigin() {
		if (positions.length <= 2) return;
		positions[1].set(targetBindPoints[1]);
		previous[1].set(targetBindPoints[1]);
		renderPrevious[1].set(targetBindPoints[1]);
	}

	private static void collidePlane(Vector3f point, float radius, CharmPhysicsSettings.Plane plane) {
		// For example, a signed distance of 0.02 with a radius of 0.05 pushes the point 0.03 along
		// the normal.
		float distance = new Vector3f(point).sub(plane.point()).dot(plane.normal());
		if (distance < radius) point.fma(radius - distance, plane.normal());
	}

	private static void collideSphere(Vector3f point, float pointRadius, Vector3f center, float radius) {
		Vector3f delta = new Vector3f(point).sub(center);
		float minimum = radius + pointRadius;
		float distanceSquared = delta.lengthSquared();
		if (distanceSquared >= minimum * minimum) return;
		// A point exactly at the centre has no push direction, so +X is used.
		if (distanceSquared <= EPSILON) {
			delta.set(1.0F, 0.0F, 0.0F);
		} else {
			delta.mul(1.0F / (float) Math.sqrt(distanceSquared));
		}
		// Places the point on the sphere enlarged by the point's radius.
		point.set(center).fma(minimum, delta);
	}

	private static void collideCapsule(Vector3f point, float pointRadius, CharmPhysicsSettings.Capsule capsule) {
		Vector3f axis = new Vector3f(capsule.to()).sub(capsule.from());
		float lengthSquared = axis.lengthSquared();
		// The projection is clamped to the segment. A zero-length capsule acts as a sphere at
		// from.
		float projection = lengthSquared <= EPSILON ? 0.0F : Math.max(0.0F, Math.min(1.0F,
				new Vector3f(point).sub(capsule.from()).dot(axis) / lengthSquared));
		Vector3f closest = new Vector3f(capsule.from()).fma(projection, axis);
		collideSphere(point, pointRadius, closest, capsule.radius());
	}

	private static void collideBox(Vector3f point, float radius, CharmPhysicsSettings.Box box) {
		// Clamping gives the nearest point of the box. A point outside the box but within radius
		// is pushed to exactly radius from that point.
		Vector3f closest = new Vector3f(
				Math.max(box.min().x, Math.min(box.max().x, point.x)),
				Math.max(box.min().y, Math.min(box.max().y, point.y)),
				Math.max(box.min().z, Math.min(box.max().z, point.z)));
		Vector3f delta = new Vector3f(point).sub(closest);
		float distanceSquared = delta.lengthSquared();
		if (distanceSquared > EPSILON) {
			if (distanceSquared >= radius * radius) return;
			point.set(closest).fma(radius / (float) Math.sqrt(distanceSquared), delta);
			return;
		}
		// Point is inside the box: push it out through the nearest face.
		float minX = point.x - box.min().x;
		float maxX = box.max().x - point.x;
		float minY = point.y - box.min().y;
		float maxY = box.max().y - point.y;
		float minZ = point.z - box.min().z;
		float maxZ = box.max().z - point.z;
		// Ties go to the earlier face in the order minX, maxX, minY, maxY, minZ, maxZ.
		float nearest = minX;
		int face = 0;
		if (maxX < nearest) {
			nearest = maxX;
			face = 1;
		}
		if (minY < nearest) {
			nearest = minY;
			face = 2;
		}
		if (maxY < nearest) {
			nearest = maxY;
			face = 3;
		}
		if (minZ < nearest) {
			nearest = minZ;
			face = 4;
		}
		if (maxZ < nearest) face = 5;
		switch (face) {
			// Places the point outside the chosen face by its radius.
			case 0 -> point.x = box.min().x - radius;
			case 1 -> point.x = box.max().x + radius;
			case 2 -> point.y = box.min().y - radius;
			case 3 -> point.y = box.max().y + radius;
			case 4 -> point.z = box.min().z - radius;
			default -> point.z = box.max().z + radius;
		}
	}

	/**
	 * The blend is linear, not spherical, so partial weights pull the point slightly closer to the
	 * root; the distance constraints restore the length.
	 */
	private static void followRotation(Vector3f point, Vector3f oldRoot, Vector3f newRoot, Quaternionf delta, float weight) {
		Vector3f rotated = new Vector3f(point).sub(oldRoot);
		delta.transform(rotated).add(newRoot);
		point.lerp(rotated, weight);
	}

	/**
	 * Both arguments are normalised in place, so callers pass fresh copies. A near-zero vector
	 * gives the identity rotation.
	 */
	private static Quaternionf rotationBetween(Vector3f from, Vector3f to) {
		if (from.lengthSquared() <= EPSILON || to.lengthSquared() <= EPSILON) return new Quaternionf();
		return new Quaternionf().rotationTo(from.normalize(), to.normalize());
	}

	private static Vector3f orthogonal(Vector3f vector) {
		// Y is used unless the vector is nearly aligned with it, in which case X is used, so the
		// cross product stays well away from zero.
		Vector3f basis = Math.abs(vector.y) < 0.9F ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
		return vector.cross(basis, new Vector3f());
	}

	private static boolean finite(Vector3f vector) {
		return Float.isFinite(vector.x) && Float.isFinite(vector.y) && Float.isFinite(vector.z);
	}
}
