/*
 * Converts a Building model into gbXML text by first building an intermediate generator building
 * of spaces, surfaces and openings, then running the gbXML converter on it. Blocks yield one space
 * per loop of walls, prisms, meshes and compound solids yield one space from their external faces,
 * and groups are walked recursively. Coplanar exterior surfaces of overlapping items are then
 * split, with shared pieces retyped as interior. Polygon items become gbXML-typed surfaces,
 * openings, or shades. The id counters are instance state reset by each export, and the BiMaps
 * built along the way produce the returned item-to-id map.
 */
package com.syneza.modeller.gbxml;

import com.syneza.modeller.gbxml.geom.Intersector;
import com.syneza.modeller.geom.LoopFinder;
import com.syneza.modeller.model.Face;
import com.syneza.modeller.model.Octree;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.CompoundSolid;
import com.syneza.modeller.model.building.Group;
import com.syneza.modeller.model.building.Mesh;
import com.syneza.modeller.model.building.Polygon;
import com.syneza.modeller.model.building.Prism;
import com.syneza.modeller.model.building.Units;
import com.syneza.modeller.model.building.Wall;
import com.gsl.buildinggenerator.buildingobjects.BuildingGeneratorBuilding;
import com.gsl.buildinggenerator.buildingobjects.Opening;
import com.gsl.buildinggenerator.buildingobjects.Space;
import com.gsl.buildinggenerator.buildingobjects.Surface;
import com.gsl.buildinggenerator.conversion.BuildingToGbxmlConverter;
import com.gsl.gwt.shared.geom.BoundingBox3d;
import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Point3d;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.ListFunctions;
import com.gsl.util.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class GbxmlExporter {

	/**
	 * Elements in any other namespace are pruned from the converter output by removeExtraElements.
	 */
	private static Namespace GBXMLNAMESPACE = Namespace.getNamespace("http://www.gbxml.org/schema");

	/**
	 * Result of an export: the gbXML text and a two-way map between building items and the ids of
	 * the surfaces and openings generated for them, where one item can map to several ids.
	 */
	public static record GbxmlExport(String gbxml, BiMap<BuildingItem, String> itemIdMap) {
	}

	/**
	 * Sequence counters behind the "Space-", "Surface-" and "Opening-" ids; exportGbxml resets all
	 * three to 1, so every export numbers its elements from 1.
	 */
	private int spaceId;
	private int surfaceId;
	private int openingId;
	/**
	 * Two plane levels closer than this count as one plane in forEachLevel; mergeLevels uses half
	 * of it, and item bounding boxes are grown by it so touching items still overlap.
	 */
	private static final double SAME_FLOOR_HEIGHT_TOLERANCE = 0.01;
	/**
	 * Greatest distance between a polygon's plane and a surface's plane for the polygon to be
	 * taken as lying on that surface.
	 */
	private static final double POLYGON_ON_SURFACE_TOLERANCE = 0.01;

	/**
	 * The order of the passes matters: intersection runs before polygon surfaces exist, so only
	 * block and solid surfaces are split, and the octree opening pass runs last so it can find
	 * surfaces from every earlier pass.
	 */
	public GbxmlExport exportGbxml(Building building) {
		spaceId = 1;
		surfaceId = 1;
		openingId = 1;

		BiMap<BuildingItem, Surface> itemSurfacesMap = new BiMap<BuildingItem, Surface>();
		BiMap<BuildingItem, Opening> itemOpeningsMap = new BiMap<BuildingItem, Opening>();
		BiMap<Surface, Space> surfaceSpaceMap = new BiMap<Surface, Space>();

		BuildingGeneratorBuilding generatorBuilding = new BuildingGeneratorBuilding("gModeller2 Export", "");

		for (BuildingItem buildingItem : building.getBuildingItems()) {
			addBuildingItem(buildingItem, generatorBuilding, itemSurfacesMap, surfaceSpaceMap);
		}

		intersectFloorsAndWalls(itemSurfacesMap, surfaceSpaceMap);
		addGbxmlSurfacesFromPolygons(building, generatorBuilding, itemSurfacesMap, surfaceSpaceMap, itemOpeningsMap);
		addOpeningsAndShadeFromPolygons(building, itemSurfacesMap, itemOpeningsMap, surfaceSpaceMap,
				generatorBuilding);
		generatorBuilding.setUseMetric(building.getUnits() == Units.SI);

		var gbxml = new BuildingToGbxmlConverter().convert(generatorBuilding);
		// Pruning comes before the constructions are appended, so the appended construction
		// elements are kept whatever their namespace.
		gbxml = removeExtraElements(gbxml);
		gbxml = addConstructions(gbxml, building.getConstructionsGbxml());

		return new GbxmlExport(gbxml, getItemIdMap(itemSurfacesMap, itemOpeningsMap));
	}

	/**
	 * Parses the text, prunes it in place, and reprints it with pretty formatting.
	 */
	private static String removeExtraElements(String gbxml) {
		Document document = XmlUtil.buildXml(gbxml);
		Element rootElement = document.getRootElement();
		removeExtraElements(rootElement);

		return new XMLOutputter(Format.getPrettyFormat()).outputString(document);
	}

	/**
	 * Depth first: a child in the gbXML namespace is kept and pruned in turn, while any other
	 * child element is dropped with its whole subtree; the element passed in is never checked
	 * itself.
	 */
	private static void removeExtraElements(Element element) {
		element.getChildren().removeIf(child -> {
			if (child.getNamespace().equals(GBXMLNAMESPACE)) {
				removeExtraElements(child);
				return false;
			}
			return true;
		});
	}

	/**
	 * Appends a clone of each child of constructionsGbxml to the root; cloning is needed because a
	 * JDOM element can have only one parent, and the originals still belong to constructionsGbxml.
	 */
	private String addConstructions(String gbxml, Element constructionsGbxml) {
		Document gbxmlDocument = XmlUtil.buildXml(gbxml);
		constructionsGbxml.getChildren()
				.forEach(child -> gbxmlDocument.getRootElement().addContent(child.clone()));
		return new XMLOutputter(Format.getPrettyFormat()).outputString(gbxmlDocument);
	}

	/**
	 * An item can appear under both maps, for example a polygon that became a surface, so its
	 * surface and opening ids all end up under the one key.
	 */
	private static BiMap<BuildingItem, String> getItemIdMap(BiMap<BuildingItem, Surface> itemSurfacesMap,
			BiMap<BuildingItem, Opening> itemOpeningsMap) {
		BiMap<BuildingItem, String> itemIdMap = new BiMap<BuildingItem, String>();
		itemSurfacesMap.forEach((item, surface) -> itemIdMap.add(item, surface.getId()));
		itemOpeningsMap.forEach((item, opening) -> itemIdMap.add(item, opening.getId()));
		return itemIdMap;
	}

	/**
	 * Item types not listed here, such as Polygon, add nothing in this pass and are handled by the
	 * later polygon passes.
	 */
	private void addBuildingItem(BuildingItem buildingItem, BuildingGeneratorBuilding generatorBuilding,
			BiMap<BuildingItem, Surface> itemSurfacesMap, BiMap<Surface, Space> surfaceSpaceMap) {
		if (buildingItem instanceof Block block) {
			addBlock(block, generatorBuilding, itemSurfacesMap, surfaceSpaceMap);
		} else if (buildingItem instanceof Prism || buildingItem instanceof Mesh
				|| buildingItem instanceof CompoundSolid) {
			addPrismMeshOrSolid(buildingItem, generatorBuilding, itemSurfacesMap, surfaceSpaceMap);
		} else if (buildingItem instanceof Group group) {
			group.getChildren().forEach(
					child -> addBuildingItem(child, generatorBuilding, itemSurfacesMap, surfaceSpaceMap));
		}
	}

	/**
	 * wallSurfaces is shared by all spaces of the block, so a wall bounding two loops produces a
	 * single surface, which getWalls turns interior on its second use.
	 */
	private void addBlock(Block block, BuildingGeneratorBuilding generatorBuilding,
			BiMap<BuildingItem, Surface> itemSurfacesMap, BiMap<Surface, Space> surfaceSpaceMap) {
		Map<Wall, Surface> wallSurfaces = new HashMap<>();
		List<List<LoopFinder.Edge<Wall>>> spaces = new SpaceGenerator().generateSpaces(block);

		// Each loop of wall edges becomes its own space with a floor, a roof and one surface per
		// wall.
		for (List<LoopFinder.Edge<Wall>> walls : spaces) {
			var space = new Space();
			space.setId("Space-" + spaceId++);
			List<Surface> surfaces = getSurfaces(block, walls, wallSurfaces);
			surfaces.forEach(space::addSurface);
			surfaces.forEach(surface -> {
				itemSurfacesMap.add(block, surface);
				surfaceSpaceMap.add(surface, space);
			});
			generatorBuilding.addSpace(space);
		}
	}

	/**
	 * The whole item becomes one space whose surfaces are its external faces.
	 */
	private void addPrismMeshOrSolid(BuildingItem buildingItem, BuildingGeneratorBuilding generatorBuilding,
			BiMap<BuildingItem, Surface> itemSurfacesMap, BiMap<Surface, Space> surfaceSpaceMap) {
		var space = new Space();
		space.setId("Space-" + spaceId++);
		List<Surface> surfaces = getSurfaces(buildingItem);
		surfaces.forEach(space::addSurface);
		surfaces.forEach(surface -> {
			itemSurfacesMap.add(buildingItem, surface);
			surfaceSpaceMap.add(surface, space);
		});
		generatorBuilding.addSpace(space);
	}

	/**
	 * For every pair of items whose expanded bounding boxes overlap, exterior surfaces of both are
	 * grouped into planes for each direction and matching planes are split by intersectSurfaces.
	 * Boxes are computed once up front, from the items' external faces.
	 */
	private void intersectFloorsAndWalls(BiMap<BuildingItem, Surface> itemSurfacesMap,
			BiMap<Surface, Space> surfaceSpacesMap) {
		Map<BuildingItem, BoundingBox3d> boundingBoxes = new HashMap<>();
		itemSurfacesMap.keySet().forEach(item -> boundingBoxes.put(item, getBoundingBox(item)));

		// forEachPair copies the key set first, so the callbacks may add and remove surfaces in
		// itemSurfacesMap without disturbing the pairing.
		forEachPair(itemSurfacesMap.keySet(), (item1, item2) -> {
			Set<Surface> item1Surfaces = itemSurfacesMap.get(item1);
			Set<Surface> item2Surfaces = itemSurfacesMap.get(item2);

			if (!boundingBoxes.get(item1).intersects(boundingBoxes.get(item2))) {
				return;
			}

			// Wall directions come only from item1's exterior walls, plus the vertical. An item2
			// wall that is not parallel to any of them is never intersected.
			for (Vector3d direction : getFloorAndWallDirections(item1Surfaces)) {
				SortedMap<Double, List<Surface>> item1Levels = getLevels(item1Surfaces, direction);
				SortedMap<Double, List<Surface>> item2Levels = getLevels(item2Surfaces, direction);

				forEachLevel(item1Levels, item2Levels, (item1PlaneSurfaces, item2PlaneSurfaces) -> {
					intersectSurfaces(item1PlaneSurfaces, item2PlaneSurfaces, itemSurfacesMap, surfaceSpacesMap);
				});
			}
		});
	}

	/**
	 * Starts with the vertical and adds the normal of every exterior surface whose normal has
	 * almost no z part, that is, every upright exterior wall.
	 */
	private static List<Vector3d> getFloorAndWallDirections(Set<Surface> surfaces) {
		List<Vector3d> directions = new ArrayList<>();
		directions.add(new Vector3d(0, 0, 1));

		for (Surface surface : surfaces) {
			if (isExterior(surface.getType())) {
				Vector3d normal = GeomUtil.getNormal(surface.getPoints());
				if (Math.abs(normal.getZ()) < 0.001) {
					directions.add(normal);
				}
			}
		}

		// Opposite directions are flipped to one orientation so they share the same rounded key
		return ListFunctions.uniqBy(directions, direction -> {
			// The flip makes the first component of size 0.005 or more positive, and the key rounds
			// each component times 100, so directions that round to the same hundredths collapse
			// into one entry.
			double first = Math.abs(direction.getX()) >= 0.005 ? direction.getX()
					: Math.abs(direction.getY()) >= 0.005 ? direction.getY() : direction.getZ();
			// For example a normal of (0, -1, 0) has an x part below 0.005, so y is tested, found
			// negative and flipped, giving the key [0, 100, 0], the same key as a wall with normal
			// (0, 1, 0).
			if (first < 0) {
				direction = direction.multiply(-1);
			}
			return List.of((int) Math.round(direction.getX() * 100), (int) Math.round(direction.getY() * 100),
					(int) Math.round(direction.getZ() * 100));
		});
	}

	/**
	 * Walks both sorted maps together like a merge join, calling back once for each pair of keys
	 * within the tolerance and advancing the side with the smaller key otherwise, so each entry is
	 * matched at most once. For keys {0, 3.0} and {0.005, 3.02}: 0 and 0.005 match and both
	 * advance; 3.0 and 3.02 differ by 0.02, so map1 advances and the walk ends.
	 */
	private static <T> void forEachLevel(SortedMap<Double, T> map1, SortedMap<Double, T> map2,
			BiConsumer<T, T> callback) {
		// The first next() calls would throw on an empty map, so an empty side returns at once.
		if (map1.isEmpty() || map2.isEmpty()) {
			return;
		}
		var iter1 = map1.entrySet().iterator();
		var iter2 = map2.entrySet().iterator();
		var entry1 = iter1.next();
		var entry2 = iter2.next();
		while (entry1 != null && entry2 != null) {
			Double key1 = entry1.getKey();
			Double key2 = entry2.getKey();

			if (Math.abs(key1 - key2) <= SAME_FLOOR_HEIGHT_TOLERANCE) {
				callback.accept(entry1.getValue(), entry2.getValue());
				entry1 = iter1.hasNext() ? iter1.next() : null;
				entry2 = iter2.hasNext() ? iter2.next() : null;
			} else if (key1 < key2) {
				entry1 = iter1.hasNext() ? iter1.next() : null;
			} else {
				entry2 = iter2.hasNext() ? iter2.next() : null;
			}
		}
	}

	/**
	 * Keeps only exterior surfaces whose normal lies along the direction and keys each by the
	 * level of its plane, taken from its first point. The level is the length of that point's
	 * projection on the direction, negated when the projection points the same way, so both items
	 * share one sign convention and only equal levels matter.
	 */
	private SortedMap<Double, List<Surface>> getLevels(Set<Surface> surfaces, Vector3d direction) {
		SortedMap<Double, List<Surface>> levels = new TreeMap<>();

		surfaces.forEach(surface -> {
			if (isExterior(surface.getType())) {
				Vector3d point = new Vector3d(surface.getPoint());
				Vector3d normal = GeomUtil.getNormal(surface.getPoints());
				if (normal.isParallelOrReversedTo(direction)) {
					// Signed distance of the surface plane along the direction
					Vector3d projection = point.project(direction);
					double level = projection.length();
					if (direction.dot(projection) > 0) {
						level = -level;
					}
					// Keys are exact doubles here; near-equal levels are joined by mergeLevels.
					levels.computeIfAbsent(level, k -> new ArrayList<>()).add(surface);
				}
			}
		});
		return mergeLevels(levels);
	}

	/**
	 * Folds each key that lies within half the tolerance of the last kept key into that key's
	 * list. Because the comparison is with the kept key, not the previous entry, keys 0, 0.004 and
	 * 0.008 give levels 0 (holding the first two) and 0.008. The lists are copied, so the input
	 * map is not changed.
	 */
	private static <T> SortedMap<Double, List<T>> mergeLevels(SortedMap<Double, List<T>> levels) {
		SortedMap<Double, List<T>> mergedLevels = new TreeMap<>();
		Double previousLevel = null;
		for (Map.Entry<Double, List<T>> entry : levels.entrySet()) {
			if (previousLevel != null && Math.abs(entry.getKey() - previousLevel) < SAME_FLOOR_HEIGHT_TOLERANCE / 2) {
				mergedLevels.get(previousLevel).addAll(entry.getValue());
			} else {
				mergedLevels.put(entry.getKey(), new ArrayList<>(entry.getValue()));
				previousLevel = entry.getKey();
			}
		}
		return mergedLevels;
	}

	/**
	 * Any other type, such as Shade, throws, so the level and direction helpers may only see
	 * surfaces made by the block and solid passes or by intersectSurfaces.
	 */
	private static boolean isExterior(Surface.SurfaceType type) {
		return switch (type) {
		case ExteriorWall -> true;
		case InteriorWall -> false;
		case SlabOnGrade -> true;
		case Roof -> true;
		case InteriorFloor -> false;
		default -> throw new IllegalArgumentException("Unknown type:" + type);
		};
	}

	/**
	 * Splits the surfaces of two matching planes into pieces, each tagged with the set of source
	 * surfaces it came from. Each piece of at least three points becomes a new surface that takes
	 * over the sources' openings, items and spaces, and afterwards every source surface is
	 * removed.
	 */
	private void intersectSurfaces(List<Surface> item1Surfaces, List<Surface> item2Surfaces,
			BiMap<BuildingItem, Surface> itemSurfacesMap, BiMap<Surface, Space> surfaceSpacesMap) {
		var item1Polygons = ListFunctions.map(item1Surfaces, surface -> new Intersector.IntersectorPolygon<Surface>(
				ListFunctions.map(surface.getPoints(), point -> point.toVector()), surface));
		var item2Polygons = ListFunctions.map(item2Surfaces, surface -> new Intersector.IntersectorPolygon<Surface>(
				ListFunctions.map(surface.getPoints(), point -> point.toVector()), surface));
		List<Intersector.IntersectorPolygon<Surface>> newPolygons = Intersector.intersectPolygons(item1Polygons,
				item2Polygons);
		for (var polygon : newPolygons) {
			// A piece facing almost straight up is an interior floor, any other an interior wall,
			// but that type is used only when the piece is shared by more than one space.
			var interiorSurfaceType = GeomUtil.getNormal(polygon.points()).getZ() > 0.99
					? Surface.SurfaceType.InteriorFloor
					: Surface.SurfaceType.InteriorWall;
			var newSurface = new Surface(interiorSurfaceType);
			List<Point3d> points = ListFunctions.map(polygon.points(), point -> new Point3d(point));
			// The check comes before setId, so a skipped piece uses no surface id.
			if (points.size() < 3) {
				continue;
			}
			newSurface.setPoints(points);
			newSurface.setId("Surface-" + surfaceId++);
			List<Space> fromSpaces = ListFunctions.flatMap(polygon.ids(), id -> surfaceSpacesMap.get(id));
			var existingSurfaceType = polygon.ids().iterator().next().getType();
			// A piece that belongs to a single space keeps the type of its first source surface,
			// for example ExteriorWall.
			newSurface.setType(fromSpaces.size() > 1 ? interiorSurfaceType : existingSurfaceType);
			for (Surface surface : polygon.ids()) {
				copyOpenings(surface, newSurface);
				// A copy of the items is iterated so that adding to the map cannot disturb the
				// iteration.
				new ArrayList<>(itemSurfacesMap.getReverse(surface))
						.forEach(item -> itemSurfacesMap.add(item, newSurface));
			}
			for (var space : fromSpaces) {
				space.getSurfaces().add(newSurface);
				surfaceSpacesMap.add(newSurface, space);
			}
		}
		// Removal waits for this second loop because one source surface can feed several pieces,
		// and the first loop still needs its spaces and items for each of them.
		for (var polygon : newPolygons) {
			for (Surface surface :polygon.ids()) {
				surfaceSpacesMap.get(surface).forEach(space -> space.getSurfaces().remove(surface));
				new ArrayList<>(itemSurfacesMap.getReverse(surface))
						.forEach(item -> itemSurfacesMap.remove(item, surface));
				surfaceSpacesMap.remove(surface);
			}
		}
	}

	/**
	 * Clips each opening of the source surface to the outline of the new surface; a clip can give
	 * several pieces, each a new opening of the same type with a fresh id, or none when the
	 * opening falls outside.
	 */
	private void copyOpenings(Surface fromSurface, Surface toSurface) {
		for (Opening opening : fromSurface.getOpenings()) {
			List<Vector3d> openingPoints = ListFunctions.map(opening.getPoints(), point -> new Vector3d(point));
			List<Vector3d> surfacePoints = ListFunctions.map(toSurface.getPoints(), point -> new Vector3d(point));
			for (List<Vector3d> intersection : Intersector.intersect(surfacePoints, openingPoints)) {
				var newOpening = new Opening(opening.getType());
				newOpening.setId("Opening-" + openingId++);
				newOpening.setPoints(ListFunctions.map(intersection, point -> new Point3d(point)));
				toSurface.addOpening(newOpening);
			}
		}
	}

	/**
	 * Calls back once for each unordered pair of distinct positions, so three items a, b and c
	 * give (a, b), (a, c) and (b, c). The collection is copied first, so the callback may change
	 * the original.
	 */
	private static <T> void forEachPair(Collection<? extends T> collection, BiConsumer<T, T> callback) {
		List<T> list = new ArrayList<>(collection);
		for (int i = 0; i < list.size(); i++) {
			for (int j = i + 1; j < list.size(); j++) {
				callback.accept(list.get(i), list.get(j));
			}
		}
	}

	/**
	 * An item with no external faces leaves the minimums at Double.MAX_VALUE and the maximums at
	 * -Double.MAX_VALUE.
	 */
	private static BoundingBox3d getBoundingBox(BuildingItem item) {
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		double minZ = Double.MAX_VALUE;
		double maxZ = -Double.MAX_VALUE;

		for (Face face : item.generateExternalFaces()) {
			for (Vector3d point : face.getPoints()) {
				minX = Math.min(minX, point.getX());
				maxX = Math.max(maxX, point.getX());
				minY = Math.min(minY, point.getY());
				maxY = Math.max(maxY, point.getY());
				minZ = Math.min(minZ, point.getZ());
				maxZ = Math.max(maxZ, point.getZ());
			}
		}

		// The box is expanded by the level tolerance so that items meeting face to face still
		// count as intersecting.
		BoundingBox3d box = new BoundingBox3d(minX, minY, minZ, maxX, maxY, maxZ);
		box.expand(SAME_FLOOR_HEIGHT_TOLERANCE);
		return box;
	}

	/**
	 * Floor, roof and walls, in that order, form one space's surfaces; wallSurfaces carries shared
	 * walls across the spaces of the block.
	 */
	private List<Surface> getSurfaces(Block block, List<LoopFinder.Edge<Wall>> walls, Map<Wall, Surface> wallSurfaces) {
		List<Surface> surfaces = new ArrayList<>();

		surfaces.addAll(getFloor(block, walls));
		surfaces.addAll(getRoof(block, walls));
		surfaces.addAll(getWalls(block, walls, wallSurfaces));
		return surfaces;
	}

	/**
	 * One slab polygon made from the start point of each edge in loop order at local height 0,
	 * moved to world coordinates by the block transform.
	 */
	private List<Surface> getFloor(Block block, List<LoopFinder.Edge<Wall>> walls) {
		List<Surface> surfaces = new ArrayList<>();
		List<Point3d> vertices = new ArrayList<>();
		Matrix4d transform = block.getTransform();
		for (LoopFinder.Edge wall : walls) {
			vertices.add(transform.transform3d(new Vector3d(wall.start().getX(), wall.start().getY(), 0)).toPoint());
		}
		Surface surface = new Surface(Surface.SurfaceType.SlabOnGrade);
		surface.setId("Surface-" + surfaceId++);
		surface.setPoints(vertices);
		surfaces.add(surface);
		return surfaces;
	}

	/**
	 * Same vertices as the floor in the same order, but at the block's height.
	 */
	private List<Surface> getRoof(Block block, List<LoopFinder.Edge<Wall>> walls) {
		List<Surface> surfaces = new ArrayList<>();
		List<Point3d> vertices = new ArrayList<>();
		Matrix4d transform = block.getTransform();
		for (LoopFinder.Edge<Wall> wall : walls) {
			vertices.add(transform
					.transform3d(new Vector3d(wall.start().getX(), wall.start().getY(), block.getHeight())).toPoint());
		}
		Surface surface = new Surface(Surface.SurfaceType.Roof);
		surface.setId("Surface-" + surfaceId++);
		surface.setPoints(vertices);
		surfaces.add(surface);
		return surfaces;
	}

	/**
	 * Classifies each face by the z part of its normal: below -0.1 it is a Roof, above 0.1 a
	 * SlabOnGrade, and anything in between, such as a face with z of 0.05, an ExteriorWall.
	 */
	private List<Surface> getSurfaces(BuildingItem buildingItem) {
		List<Surface> surfaces = new ArrayList<>();
		for (Face face : buildingItem.generateExternalFaces()) {
			Vector3d normal = GeomUtil.getNormal(face.getPoints());
			Surface.SurfaceType surfaceType;
			if (normal.getZ() < -0.1) {
				surfaceType = Surface.SurfaceType.Roof;
			} else if (normal.getZ() > 0.1) {
				surfaceType = Surface.SurfaceType.SlabOnGrade;
			} else {
				surfaceType = Surface.SurfaceType.ExteriorWall;
			}
			var surface = new Surface(surfaceType);
			surface.setId("Surface-" + surfaceId++);
			surface.setPoints(ListFunctions.map(face.getPoints(), point -> new Point3d(point)));
			surfaces.add(surface);
		}
		return surfaces;
	}

	/**
	 * Each new wall is a rectangle from the edge start to its end, running from local height 0 up
	 * to the block height, and carries the wall's openings.
	 */
	private List<Surface> getWalls(Block block, List<LoopFinder.Edge<Wall>> walls, Map<Wall, Surface> wallSurfaces) {
		List<Surface> surfaces = new ArrayList<>();
		for (LoopFinder.Edge<Wall> wall : walls) {
			
			// A wall already used by another space is shared between the two, so it becomes interior
			Surface existingSurface = wallSurfaces.get(wall.data());
			if (existingSurface != null) {
				existingSurface.setType(Surface.SurfaceType.InteriorWall);
				surfaces.add(existingSurface);
				continue;
			}
			
			Vector2d a = wall.start();
			Vector2d b = wall.end();
			List<Point3d> vertices = new ArrayList<>();
			Matrix4d transform = block.getTransform();
			vertices.add(transform.transform3d(new Vector3d(a.getX(), a.getY(), 0)).toPoint());
			vertices.add(transform.transform3d(new Vector3d(b.getX(), b.getY(), 0)).toPoint());
			vertices.add(transform.transform3d(new Vector3d(b.getX(), b.getY(), block.getHeight())).toPoint());
			vertices.add(transform.transform3d(new Vector3d(a.getX(), a.getY(), block.getHeight())).toPoint());
			var surface = new Surface(Surface.SurfaceType.ExteriorWall);
			surface.setId("Surface-" + surfaceId++);
			surface.setPoints(vertices);
			for (com.syneza.modeller.model.building.Opening opening : wall.data().getOpenings()) {
				addOpenings(surface, block, wall.data(), opening);
			}
			surfaces.add(surface);
			wallSurfaces.put(wall.data(), surface);
		}
		return surfaces;
	}

	/**
	 * The opening is centred at its position taken as a fraction of the wall vector and spans its
	 * width along the wall. For a wall from (0, 0) to (10, 0), position 0.3 and width 2 give mid
	 * (3, 0), start (2, 0) and end (4, 0); heights come from the opening relative to the block
	 * height, and all four corners go through the block transform.
	 */
	private void addOpenings(Surface surface, Block block, Wall wall, com.syneza.modeller.model.building.Opening opening) {
		var generatedOpening = new Opening(getOpeningType(opening));
		Vector2d v = wall.getEndPosition().subtract(wall.getStartPosition());
		Vector2d mid = v.multiply(opening.getPosition()).add(wall.getStartPosition());
		Vector2d start = mid.subtract(v.normalize().multiply(opening.getWidth() / 2));
		Vector2d end = mid.add(v.normalize().multiply(opening.getWidth() / 2));
		double startHeight = opening.getStartHeight(block.getHeight());
		double endHeight = opening.getEndHeight(block.getHeight());
		List<Point3d> vertices = new ArrayList<>();
		Matrix4d transform = block.getTransform();
		vertices.add(transform.transform3d(new Vector3d(start.getX(), start.getY(), startHeight)).toPoint());
		vertices.add(transform.transform3d(new Vector3d(end.getX(), end.getY(), startHeight)).toPoint());
		vertices.add(transform.transform3d(new Vector3d(end.getX(), end.getY(), endHeight)).toPoint());
		vertices.add(transform.transform3d(new Vector3d(start.getX(), start.getY(), endHeight)).toPoint());
		generatedOpening.setId("Opening-" + openingId++);
		generatedOpening.setPoints(vertices);
		surface.addOpening(generatedOpening);
	}

	/**
	 * First pass: each polygon with no gbXML type, or with an opening type but no parent, is
	 * tested against nearby surfaces, and every surface that accepts it gets its own opening copy.
	 * Second pass: untyped polygons that became no opening are added as shade surfaces. Only the
	 * top-level building items are read, so polygons inside a Group are not reached here.
	 */
	private void addOpeningsAndShadeFromPolygons(Building building, BiMap<BuildingItem, Surface> itemSurfacesMap,
			BiMap<BuildingItem, Opening> itemOpeningsMap, BiMap<Surface, Space> surfaceSpaceMap,
			BuildingGeneratorBuilding generatorBuilding) {

		Set<Polygon> openingPolygons = new HashSet<>();
		List<BuildingItem> polygons = ListFunctions.select(building.getBuildingItems(),
				item -> (item instanceof Polygon));

		// The octree holds surfaces that belong to a space, their boxes grown by 0.1 so that
		// coplanar polygons still collide with them.
		Octree<Surface> octree = new Octree<>();
		surfaceSpaceMap.keySet().forEach(surface -> {
			var box = GeomUtil.getBoundingBox(surface.getPoints());
			box.expand(0.1);
			octree.add(box, surface);
		});

		for (BuildingItem buildingItem : polygons) {
			if (buildingItem instanceof Polygon polygon) {
				if (polygon.getGbxmlType() == null || (isOpeningType(polygon.getGbxmlType())
						&& polygon.getGbxmlParentSurface() == null)) {
					octree.getCollisions(GeomUtil.getBoundingBox(polygon.getTransformedPoints())).forEach(surface -> {
						Opening.OpeningType type = getOpeningType(polygon, surface);
						if (type != null) {
							var generatedOpening = new Opening(type);
							generatedOpening.setId("Opening-" + openingId++);
							generatedOpening.setPoints(
									ListFunctions.map(polygon.getTransformedPoints(), point -> new Point3d(point)));
							generatedOpening.setConstructionIdRef(polygon.getGbxmlConstruction());
							generatedOpening.setWindowTypeIdRef(polygon.getGbxmlWindowType());
							surface.addOpening(generatedOpening);
							itemOpeningsMap.add(buildingItem, generatedOpening);
							openingPolygons.add(polygon);
						}
					});
				}
			}
		}

		for (BuildingItem buildingItem : polygons) {
			if (buildingItem instanceof Polygon polygon) {
				if (polygon.getGbxmlType() == null && !openingPolygons.contains(polygon)) {
					var generatedSurface = new Surface(Surface.SurfaceType.Shade);
					generatedSurface.setId("Surface-" + surfaceId++);
					generatedSurface
							.setPoints(ListFunctions.map(polygon.getTransformedPoints(), point -> new Point3d(point)));
					generatedSurface.setConstructionIdRef(polygon.getGbxmlConstruction());
					generatorBuilding.addShadeSurface(generatedSurface);
					itemSurfacesMap.add(buildingItem, generatedSurface);
				}
			}
		}
	}

	/**
	 * Matches the text against the toString of each opening type.
	 */
	private static boolean isOpeningType(String gbxmlType) {
		return ListFunctions.any(Arrays.asList(Opening.OpeningType.values()), value -> value.toString().equals(gbxmlType));
	}

	/**
	 * First pass: each polygon whose gbXML type names a surface type becomes a surface, indexed by
	 * its gbXML id so openings can find their parent. Each gbXML space name maps to one Space,
	 * created and added to the building the first time it is met.
	 */
	private void addGbxmlSurfacesFromPolygons(Building building, BuildingGeneratorBuilding generatorBuilding,
			BiMap<BuildingItem, Surface> itemSurfacesMap,
			BiMap<Surface, Space> surfaceSpaceMap, BiMap<BuildingItem, Opening> itemOpeningsMap) {
		
		Map<String, Space> spacesByGbxmlSpace = new HashMap<>();
		Map<String, Surface> surfacesByOriginalId = new HashMap<>();

		for (BuildingItem buildingItem : building.getBuildingItems()) {
			if (buildingItem instanceof Polygon polygon && (polygon.getGbxmlType() != null)) {
				
				var surfaceType = getSurfaceType(polygon.getGbxmlType());
				if (surfaceType != null) {
					var generatedSurface = new Surface(surfaceType);
					generatedSurface.setId("Surface-" + surfaceId++);
					generatedSurface.setPoints(ListFunctions.map(polygon.getTransformedPoints(), point -> new Point3d(point)));
					generatedSurface.setConstructionIdRef(polygon.getGbxmlConstruction());
					
					surfacesByOriginalId.put(polygon.getGbxmlId(), generatedSurface);

					for (String gbxmlSpace : polygon.getGbxmlSpaces()) {
						if (spacesByGbxmlSpace.containsKey(gbxmlSpace)) {
							Space space = spacesByGbxmlSpace.get(gbxmlSpace);
							space.addSurface(generatedSurface);
							surfaceSpaceMap.add(generatedSurface, space);
						}
						else {
							Space space = new Space();
							space.setId("Space-" + spaceId++);
							spacesByGbxmlSpace.put(gbxmlSpace, space);
							generatorBuilding.addSpace(space);
							space.addSurface(generatedSurface);
							surfaceSpaceMap.add(generatedSurface, space);
						}
					}
					// A surface in no space, such as a Shade, is kept with the building's shades.
					if (polygon.getGbxmlSpaces().isEmpty()) {
						generatorBuilding.addShadeSurface(generatedSurface);
					}
					itemSurfacesMap.add(buildingItem, generatedSurface);
				}
			}
		}

		// Openings are attached in a second pass so their parent surfaces exist regardless of the
		// order of the items. One without a parent surface is left to the octree pass.
		for (BuildingItem buildingItem : building.getBuildingItems()) {
			if (buildingItem instanceof Polygon polygon) {
				if (polygon.getGbxmlType() != null && isOpeningType(polygon.getGbxmlType())
						&& polygon.getGbxmlParentSurface() != null) {
					var generatedOpening = new Opening(Opening.OpeningType.valueOf(polygon.getGbxmlType()));
					generatedOpening.setId("Opening-" + openingId++);
					generatedOpening.setConstructionIdRef(polygon.getGbxmlConstruction());
					generatedOpening.setWindowTypeIdRef(polygon.getGbxmlWindowType());
					generatedOpening.setPoints(
							ListFunctions.map(polygon.getTransformedPoints(), point -> new Point3d(point)));
					// An opening whose parent id matches no generated surface is not added
					// anywhere, since the octree pass skips polygons that name a parent.
					Surface surface = surfacesByOriginalId.get(polygon.getGbxmlParentSurface());
					if (surface != null) {
						surface.addOpening(generatedOpening);
						itemOpeningsMap.add(buildingItem, generatedOpening);
					}
				}
			}
		}
	}
	
	/**
	 * The caller treats a null result as a type that is not a surface type.
	 */
	private static Surface.SurfaceType getSurfaceType(String surfaceType) {
		return ListFunctions.find(Arrays.asList(Surface.SurfaceType.values()),
				value -> value.toString().equals(surfaceType));
    }

	/**
	 * An explicit gbXML type decides alone: an opening type is returned, anything else gives null.
	 * An untyped polygon must be parallel to the surface, lie within the tolerance of its plane,
	 * measured between the projections of both first points on the surface normal, and have every
	 * point either on a surface edge or inside the surface.
	 */
	private Opening.OpeningType getOpeningType(Polygon polygon, Surface surface) {

		if (polygon.getGbxmlType() != null) {
			if (isOpeningType(polygon.getGbxmlType())) {
				return Opening.OpeningType.valueOf(polygon.getGbxmlType());
			}
			return null;
		}

		List<Vector3d> polygonPoints = polygon.getTransformedPoints();
		List<Point3d> surfacePoints = surface.getPoints();
		Vector3d polygonNormal = GeomUtil.getNormal(polygonPoints);
		Vector3d surfaceNormal = GeomUtil.getNormal(surfacePoints);

		if (!polygonNormal.isParallelOrReversedTo(surfaceNormal)) {
			return null;
		}

		Vector3d polygonPoint = polygonPoints.get(0);
		Vector3d surfacePoint = surfacePoints.get(0).toVector();

		double distance = polygonPoint.project(surfaceNormal).subtract(surfacePoint.project(surfaceNormal)).length();
		if (distance > POLYGON_ON_SURFACE_TOLERANCE) {
			return null;
		}

		// A polygon touching the surface edge is treated as a door, otherwise as a window
		boolean onEdge = false;
		for (Vector3d point : polygonPoints) {
			if (isPointOnSurfaceEdge(surface, point)) {
				onEdge = true;
			} else {
				if (!GeomUtil.pointInPoly(surfacePoints, point)) {
					return null;
				}
			}
		}

		return onEdge ? Opening.OpeningType.NonSlidingDoor : Opening.OpeningType.OperableWindow;
	}

	/**
	 * Treats the point as on edge a-b when the vector from a to the point and the vector from the
	 * point to b are parallel, as they are for a point between a and b on that line; the last edge
	 * wraps back to the first point.
	 */
	private boolean isPointOnSurfaceEdge(Surface surface, Vector3d point) {
		List<Point3d> surfacePoints = new ArrayList<>(surface.getPoints());
		for (int i = 0; i < surfacePoints.size(); i++) {
			Point3d a = surfacePoints.get(i);
			Point3d b = surfacePoints.get((i + 1) % surfacePoints.size());

			Vector3d part1 = point.subtract(new Vector3d(a));
			Vector3d part2 = new Vector3d(b).subtract(point);
			
			if (part1.isParallelTo(part2)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Model doors map to non-sliding doors and windows to operable windows; any other type throws.
	 */
	private static Opening.OpeningType getOpeningType(com.syneza.modeller.model.building.Opening opening) {
		return switch (opening.getType()) {
		case DOOR -> Opening.OpeningType.NonSlidingDoor;
		case WINDOW -> Opening.OpeningType.OperableWindow;
		default -> throw new IllegalArgumentException("Unknown type: " + opening.getType());
		};
	}
}
