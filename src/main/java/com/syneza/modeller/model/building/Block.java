/*
 * Models one building block as a plan of walls in local 2D coordinates. The plan is extruded from
 * zero up to a height and placed in the world by a location and three rotations. getTransform
 * turns those fields into the local-to-world matrix used by face generation, vertex and face
 * dragging and applyTransform, so editing input arrives in world space and is mapped back to local
 * plan positions. The exterior walls form an ordered closed loop, one wall per corner, and
 * getPoints, setPoints and removeCollinear rely on that order. load and save mirror each other
 * over a JDOM element, and an optional background image is kept as encoded bytes that
 * refreshImageData decodes into SWT image data.
 */
package com.syneza.modeller.model.building;

import com.syneza.modeller.gbxml.SpaceGenerator;
import com.syneza.modeller.geom.LoopFinder;
import com.syneza.modeller.model.Face;
import com.syneza.modeller.model.PositionMap2d;
import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.ListFunctions;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.jdom2.Element;

public class Block extends BuildingItem implements HasLocation, HasRotation, HasId {

    /**
     * Written and read back by save and load; the copy constructor and createDuplicateAbove give
     * the copy a fresh id instead.
     */
    private long id;

    private String name = "Block";

    /**
     * Ordered loop: each wall's end is meant to be the next wall's start, and the last wall closes
     * back to the first.
     */
    private List<Wall> exteriorWalls = new ArrayList<>();
    private List<Wall> interiorWalls = new ArrayList<>();

    private List<MeasureLine> measureLines = new ArrayList<>();

    private Vector3d location = new Vector3d();

    /**
     * Rotations are held in degrees and converted to radians only inside getTransform.
     */
    private double rotationX = 0;
    private double rotationY = 0;
    private double rotationZ = 0;

    /**
     * Extrusion height in local Z. Walls run from local Z 0 up to this value.
     */
    private double height;

    /**
     * Decoded form of backgroundImageDataBytes. refreshImageData rebuilds it whenever the bytes
     * change, so the two stay in step.
     */
    private ImageData backgroundImageData = null;
    /**
     * Encoded image bytes. These, not the decoded ImageData, are what save writes as Base64.
     */
    private byte[] backgroundImageDataBytes;

    /**
     * Stored with the image and written as the backgroundImageWidth attribute.
     * clearBackgroundImage leaves it unchanged.
     */
    private double backgroundImageWidthM;

    public Block() {
        // Takes the current value of the shared id counter and post-increments it, so each block
        // built this way gets the next id.
        this(nextId++);
    }

    public Block(long id) {
        this.id = id;
    }

    /**
     * Walls and measure lines are copied one by one through their own copy constructors. The
     * location, image bytes and image data are references shared with the original block, and the
     * copy gets a fresh id.
     */
    public Block(Block other) {
        this.id = nextId++;
        this.name = other.name;
        this.exteriorWalls = ListFunctions.map(other.exteriorWalls, wall -> new Wall(wall));
        this.interiorWalls = ListFunctions.map(other.interiorWalls, wall -> new Wall(wall));
        this.measureLines = ListFunctions.map(other.measureLines, measureLine -> new MeasureLine(measureLine));
        this.location = other.location;
        this.rotationX = other.rotationX;
        this.rotationY = other.rotationY;
        this.rotationZ = other.rotationZ;
        this.height = other.height;
        this.backgroundImageData = other.backgroundImageData;
        this.backgroundImageDataBytes = other.backgroundImageDataBytes;
        this.backgroundImageWidthM = other.backgroundImageWidthM;
    }

    @Override
    public void applyTransform(Matrix4d transform) {
        // Conjugates the given world-space matrix by the block's own transform, so it can act on
        // wall coordinates that stay local. Only the Z part of the result changes the block's
        // location and height below; the rotation fields are left as they are.
        Matrix4d combinedTransform =
                getTransform().multiply(transform)
                        .multiply(getTransform().inverse());
        exteriorWalls.forEach(wall -> wall.applyTransform(combinedTransform));
        interiorWalls.forEach(wall -> wall.applyTransform(combinedTransform));
        measureLines.forEach(measureLine -> measureLine.applyTransform(combinedTransform));
        // The base and the top, local (0, 0, 0) and (0, 0, height), are pushed through the same
        // matrix: the block moves up by the base's Z, and the height runs from base to top.
        double base = combinedTransform.transform3d(new Vector3d(0, 0, 0)).getZ();
        this.height = combinedTransform.transform3d(new Vector3d(0, 0, height)).getZ() - base;
        this.location = location.add(new Vector3d(0, 0, base));
    }

    @Override
    public void moveVertex(Vector3d start, Vector3d end) {
        Matrix4d transform = getTransform();
        Matrix4d inverseTransform = transform.inverse();

        // Mapping the drop point back to local space lets the plan XY be taken from it. Example:
        // with location (10, 0, 0) and no rotation, an end of (12, 3, 5) becomes local (2, 3); the
        // Z is dropped, so height never changes here.
        Vector3d endLocal = inverseTransform.transform3d(end);

        for (Wall wall : ListFunctions.concat(exteriorWalls, interiorWalls)) {
            Vector3d wallStart = transform.transform3d(new Vector3d(wall.getStartPosition().getX(), wall.getStartPosition().getY(), 0));
            Vector3d wallEnd = transform.transform3d(new Vector3d(wall.getEndPosition().getX(), wall.getEndPosition().getY(), 0));
            Vector3d wallStartAbove = transform.transform3d(new Vector3d(wall.getStartPosition().getX(), wall.getStartPosition().getY(), this.height));
            Vector3d wallEndAbove = transform.transform3d(new Vector3d(wall.getEndPosition().getX(), wall.getEndPosition().getY(), this.height));
            // A wall corner is picked whether the drag started at its bottom or its top. Both ends
            // of one wall are tested, so a wall whose two ends coincide with start would have both
            // moved.
            if (wallStart.equalsWithTolerance(start) || wallStartAbove.equalsWithTolerance(start))
                wall.getStartVertex().setPosition(new Vector2d(endLocal.getX(), endLocal.getY()));
            if (wallEnd.equalsWithTolerance(start) || wallEndAbove.equalsWithTolerance(start))
                wall.getEndVertex().setPosition(new Vector2d(endLocal.getX(), endLocal.getY()));
        }
    }

    @Override
    public void moveFace(List<Vector3d> facePoints, Vector3d offset) {
        Matrix4d transform = getTransform();
        Matrix4d inverseTransform = transform.inverse();

        // Subtracting the transformed origin removes the translation and keeps only the rotated
        // direction, so the offset acts as a displacement, not a point.
        Vector3d offsetLocal = inverseTransform.transform3d(offset).subtract(inverseTransform.transform3d(new Vector3d(0, 0, 0)));

        // Runs first so that walls meeting at a corner share one vertex, and moving an edge of one
        // wall also drags the neighbours attached at that corner.
        collapseEqualVertices();

        boolean baseMoved = false;
        boolean topMoved = false;
        for (Wall wall : ListFunctions.concat(exteriorWalls, interiorWalls)) {
            Vector3d wallStart = transform.transform3d(new Vector3d(wall.getStartPosition().getX(), wall.getStartPosition().getY(), 0));
            Vector3d wallEnd = transform.transform3d(new Vector3d(wall.getEndPosition().getX(), wall.getEndPosition().getY(), 0));
            Vector3d wallStartAbove = transform.transform3d(new Vector3d(wall.getStartPosition().getX(), wall.getStartPosition().getY(), this.height));
            Vector3d wallEndAbove = transform.transform3d(new Vector3d(wall.getEndPosition().getX(), wall.getEndPosition().getY(), this.height));
            for (int i = 0; i < facePoints.size(); i++) {
                Vector3d a = facePoints.get(i);
                // Pairs of consecutive face points, wrapping from the last point back to the
                // first, are tested as candidate edges in both directions.
                Vector3d b = facePoints.get((i + 1) % facePoints.size());
                if ((a.equalsWithTolerance(wallStart) && b.equalsWithTolerance(wallEnd))
                        || (a.equalsWithTolerance(wallEnd) && b.equalsWithTolerance(wallStart))) {
                    // this wall is an edge of the moved face
                    wall.getStartVertex().setPosition(wall.getStartPosition().add(new Vector2d(offsetLocal)));
                    wall.getEndVertex().setPosition(wall.getEndPosition().add(new Vector2d(offsetLocal)));
                    baseMoved = true;
                }
                if ((a.equalsWithTolerance(wallStartAbove) && b.equalsWithTolerance(wallEndAbove))
                        || (a.equalsWithTolerance(wallEndAbove) && b.equalsWithTolerance(wallStartAbove))) {
                    // this wall is an edge of the moved face
                    topMoved = true;
                }
            }
        }
        // A side wall face, built as bottom start, top start, top end, bottom end, has a base edge
        // and a top edge, so both flags are set and only the plan moves. The floor matches only
        // base edges and the ceiling only top edges, and only then does the height change.
        if ((baseMoved && !topMoved) || (!baseMoved && topMoved)) {
            double heightOffset = offsetLocal.getZ();
            if (topMoved) {
                // Ceiling drag example: height 3 and offset Z of 1 gives height 4 with the base
                // fixed.
                this.height += heightOffset;
            } else {
                // Floor drag example: height 3 and offset Z of 1 gives height 2. The location then
                // rises by the same amount, rotated into world space, so the top stays where it
                // was.
                this.height -= heightOffset;
                this.location = this.location.add(transform.transform3d(new Vector3d(0, 0, heightOffset)).subtract(transform.transform3d(new Vector3d(0, 0, 0))));
            }
        }
    }

    @Override
    public Block clone() {
        // The result has a new id, taken from the counter by the copy constructor.
        return new Block(this);
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the vertex locations at the start (bottom) of each exterior wall.
     * <p>
     * For reusing collapsed vertices, use getVertices().
     */
    public List<Vector2d> getPoints() {
        // One point per exterior wall, in loop order. An empty wall list gives an empty list.
        return ListFunctions.map(exteriorWalls, Wall::getStartPosition);
    }

    /**
     * Builds a closed loop: four points give four walls, the last running from the fourth point
     * back to the first. One point gives a single wall from that point to itself. Any previous
     * exterior walls and their openings are replaced.
     */
    public void setPoints(List<Vector2d> points) {
        exteriorWalls = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            Vector2d a = points.get(i);
            Vector2d b = points.get((i + 1) % points.size());
            exteriorWalls.add(new Wall(a, b));
        }
    }

    /**
     * Get the vertices on the start (bottom) of each exterior wall.
     * <p>
     * For just vertex positions, use getPoints().
     */
    public List<Vertex2d> getVertices() {
        return ListFunctions.map(exteriorWalls, Wall::getStartVertex);
    }

    /**
     * Same loop building as setPoints, but each Vertex2d is passed both as the end of one wall and
     * as the start of the next.
     */
    public void setVertices(List<Vertex2d> vertices) {
        exteriorWalls = new ArrayList<>();
        for (int i = 0; i < vertices.size(); i++) {
            Vertex2d a = vertices.get(i);
            Vertex2d b = vertices.get((i + 1) % vertices.size());
            exteriorWalls.add(new Wall(a, b));
        }
    }

    /**
     * Returns the live list, so changes by the caller alter the block directly.
     */
    public List<Wall> getInteriorWalls() {
        return interiorWalls;
    }

    public void setInteriorWalls(List<Wall> interiorWalls) {
        // Copies the list, unlike setMeasureLines, which stores the caller's list as given.
        this.interiorWalls = new ArrayList<>(interiorWalls);
    }

    public List<Wall> getExteriorWalls() {
        return exteriorWalls;
    }

    public void setExteriorWalls(List<Wall> exteriorWalls) {
        this.exteriorWalls = new ArrayList<>(exteriorWalls);
    }

    public List<MeasureLine> getMeasureLines() {
        return measureLines;
    }

    public void setMeasureLines(List<MeasureLine> measureLines) {
        this.measureLines = measureLines;
    }

    @Override
    public Vector3d getLocation() {
        return location;
    }

    @Override
    public void setLocation(Vector3d location) {
        this.location = location;
    }

    @Override
    public double getRotationX() {
        return rotationX;
    }

    @Override
    public void setRotationX(double rotationX) {
        this.rotationX = rotationX;
    }

    @Override
    public double getRotationY() {
        return rotationY;
    }

    @Override
    public void setRotationY(double rotationY) {
        this.rotationY = rotationY;
    }

    @Override
    public double getRotationZ() {
        return rotationZ;
    }

    @Override
    public void setRotationZ(double rotationZ) {
        this.rotationZ = rotationZ;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        // Zero and negative values are ignored and the old height is kept; the direct assignments
        // in applyTransform and moveFace do not go through this check.
        if (height > 0)
            this.height = height;
    }

    public ImageData getBackgroundImageData() {
        return backgroundImageData;
    }

    public double getBackgroundImageWidthM() {
        return backgroundImageWidthM;
    }

    @Override
    public List<Face> generateFaces() {
        // Interior walls are marked as interior faces. Both wall sets include their opening faces,
        // followed by the floor and the ceiling.
        return ListFunctions.concat(
                generateWallFaces(interiorWalls, true, true),
                generateWallFaces(exteriorWalls, true, false),
                generateFloorCeilingFaces()
        );
    }

    @Override
    public List<Face> generateExternalFaces() {
        // Uses an outline with collinear corners merged and no openings, so each straight side of
        // the block gives one face.
        return ListFunctions.concat(
                generateWallFaces(getNonCollinearExteriorWalls(), false, false),
                generateFloorCeilingFaces()
        );
    }

    private List<Wall> getNonCollinearExteriorWalls() {
        // Points are lifted into 3D with the Vector3d constructor because GeomUtil.removeCollinear
        // works on Vector3d lists; only X and Y are read back below.
        List<Vector3d> points = ListFunctions.map(getPoints(), point -> new Vector3d(point));
        points = GeomUtil.removeCollinear(points);

        List<Wall> nonCollinearExteriorWalls = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            Vector3d a = points.get(i);
            Vector3d b = points.get((i + 1) % points.size());
            // The walls are rebuilt from positions alone, so they carry no openings and are
            // separate from the walls the block holds.
            nonCollinearExteriorWalls.add(new Wall(new Vector2d(a.getX(), a.getY()), new Vector2d(b.getX(), b.getY())));
        }
        return nonCollinearExteriorWalls;
    }

    public Matrix4d getTransform() {
        // The location comes last in the product, after the rotations about X, Y and Z in that
        // order.
        return Matrix4d.identity()
                .multiply(Matrix4d.rotationX(Math.toRadians(rotationX)))
                .multiply(Matrix4d.rotationY(Math.toRadians(rotationY)))
                .multiply(Matrix4d.rotationZ(Math.toRadians(rotationZ)))
                .multiply(Matrix4d.translation(location));
    }

    private List<Face> generateWallFaces(List<Wall> walls, boolean includeOpenings, boolean interior) {
        List<Face> faces = new ArrayList<>();
        Matrix4d transform = getTransform();
        walls.forEach(wall -> {
            Vector2d start = wall.getStartPosition();
            Vector2d end = wall.getEndPosition();

            List<Vector3d> vertices = new ArrayList<>();
            // The corner order is bottom start, top start, top end, bottom end, all in world
            // space. moveFace depends on this order when it looks for base and top edges.
            vertices.add(transform.transform3d(new Vector3d(start.getX(), start.getY(), 0)));
            vertices.add(transform.transform3d(new Vector3d(start.getX(), start.getY(), this.height)));
            vertices.add(transform.transform3d(new Vector3d(end.getX(), end.getY(), this.height)));
            vertices.add(transform.transform3d(new Vector3d(end.getX(), end.getY(), 0)));

            // The face refers to both the wall and the block, and each wall's opening faces follow
            // right after it.
            faces.add(new Face(vertices, List.of(wall, this), visible, interior));

            if (includeOpenings)
                wall.getOpenings().forEach(opening -> generateOpenings(faces, wall, opening, interior));
        });
        return faces;
    }

    private List<Face> generateFloorCeilingFaces() {
        Matrix4d transform = getTransform();
        List<Face> faces = new ArrayList<>();
        faces.add(new Face(
                ListFunctions.map(getVertices(), vertex -> transform.transform3d(new Vector3d(vertex.getX(), vertex.getY(), 0))),
                this, visible, false));
        // The ceiling uses the same corners at the block height but in reverse order, so its
        // winding runs opposite to the floor's.
        faces.add(new Face(
                ListFunctions.reverse(
                        ListFunctions.map(getVertices(), vertex -> transform.transform3d(new Vector3d(vertex.getX(), vertex.getY(), this.height)))),
                this, visible, false));
        return faces;
    }

    private void generateOpenings(List<Face> faces, Wall wall, Opening opening, boolean interior) {
        Vector2d v = wall.getEndPosition().subtract(wall.getStartPosition());
        Vector2d start = wall.getStartPosition();
        // The position is a fraction of the full wall vector, not a distance. A wall from (0, 0)
        // to (4, 0) with position 0.5 and width 1 gives a midpoint of (2, 0), a start of (1.5, 0)
        // and an end of (2.5, 0).
        Vector2d openingMid = start.add(v.multiply(opening.getPosition()));
        Vector2d openingStart = openingMid.subtract(v.normalize().multiply(opening.getWidth() / 2));
        Vector2d openingEnd = openingMid.add(v.normalize().multiply(opening.getWidth() / 2));

        // The opening's vertical bounds are worked out from the current block height, so changing
        // the height can move them.
        double startHeight = opening.getStartHeight(this.height);
        double endHeight = opening.getEndHeight(this.height);

        Matrix4d transform = getTransform();

        List<Vector3d> vertices = new ArrayList<>();
        vertices.add(transform.transform3d(new Vector3d(openingStart.getX(), openingStart.getY(), startHeight)));
        vertices.add(transform.transform3d(new Vector3d(openingEnd.getX(), openingEnd.getY(), startHeight)));
        vertices.add(transform.transform3d(new Vector3d(openingEnd.getX(), openingEnd.getY(), endHeight)));
        vertices.add(transform.transform3d(new Vector3d(openingStart.getX(), openingStart.getY(), endHeight)));

        Face face = new Face(vertices, List.of(this, opening), visible, interior);
        // The flag separates this rectangle from the wall face it sits on, which is added to the
        // same list.
        face.setOpening(true);
        faces.add(face);
    }

    public void load(Element blockElement) {
        // JDOM returns null for a missing attribute, so a missing id or number attribute makes
        // parsing throw and aborts the load part way through.
        this.id = Long.parseLong(blockElement.getAttributeValue("id"));
        this.name = blockElement.getAttributeValue("name");

        // The ExteriorWalls, InteriorWalls and MeasureLines children must be present; getChild
        // returns null when one is absent, and the loop below would then fail.
        Element exteriorWallsElement = blockElement.getChild("ExteriorWalls");
        List<Wall> exteriorWalls = new ArrayList<>();
        for (Element wallElement : exteriorWallsElement.getChildren("ExteriorWall")) {
            Wall wall = new Wall();
            wall.load(wallElement);
            exteriorWalls.add(wall);
        }
        this.exteriorWalls = exteriorWalls;

        Element interiorWallsElement = blockElement.getChild("InteriorWalls");
        List<Wall> interiorWalls = new ArrayList<>();
        for (Element wallElement : interiorWallsElement.getChildren("InteriorWall")) {
            Wall wall = new Wall();
            wall.load(wallElement);
            interiorWalls.add(wall);
        }
        this.interiorWalls = interiorWalls;

        Element measureLinesElement = blockElement.getChild("MeasureLines");
        List<MeasureLine> measureLines = new ArrayList<>();
        for (Element measureLineElement : measureLinesElement.getChildren("MeasureLine")) {
            MeasureLine measureLine = new MeasureLine();
            measureLine.load(measureLineElement);
            measureLines.add(measureLine);
        }
        this.measureLines = measureLines;

        double locationX = Double.parseDouble(blockElement.getAttributeValue("locationX"));
        double locationY = Double.parseDouble(blockElement.getAttributeValue("locationY"));
        double locationZ = Double.parseDouble(blockElement.getAttributeValue("locationZ"));
        this.location = new Vector3d(locationX, locationY, locationZ);

        this.rotationX = Double.parseDouble(blockElement.getAttributeValue("rotationX"));
        this.rotationY = Double.parseDouble(blockElement.getAttributeValue("rotationY"));
        this.rotationZ = Double.parseDouble(blockElement.getAttributeValue("rotationZ"));

        this.height = Double.parseDouble(blockElement.getAttributeValue("height"));

        Element backgroundImage = blockElement.getChild("BackgroundImage");
        // BackgroundImage is optional. Without it, the image left over from earlier state is
        // cleared.
        if (backgroundImage != null) {
            backgroundImageWidthM = Double.parseDouble(backgroundImage.getAttributeValue("backgroundImageWidth"));
            backgroundImageDataBytes = Base64.getDecoder().decode(backgroundImage.getText());
        } else {
            backgroundImageData = null;
            backgroundImageDataBytes = null;
        }

        // Decodes the loaded bytes into ImageData, or sets it to null when there are none.
        refreshImageData();
    }

    /**
     * Child elements are appended, so the target element should be empty to produce output that
     * load reads back as one set of walls.
     */
    public void save(Element blockElement) {
        blockElement.setAttribute("id", String.valueOf(id));
        blockElement.setAttribute("name", name);

        Element exteriorWallsElement = new Element("ExteriorWalls");
        for (Wall wall : exteriorWalls) {
            Element wallElement = new Element("ExteriorWall");
            wall.save(wallElement);
            exteriorWallsElement.addContent(wallElement);
        }
        blockElement.addContent(exteriorWallsElement);

        Element interiorWallsElement = new Element("InteriorWalls");
        for (Wall wall : interiorWalls) {
            Element wallElement = new Element("InteriorWall");
            wall.save(wallElement);
            interiorWallsElement.addContent(wallElement);
        }
        blockElement.addContent(interiorWallsElement);

        Element measureLinesElement = new Element("MeasureLines");
        for (MeasureLine measureLine : measureLines) {
            Element measureLineElement = new Element("MeasureLine");
            measureLine.save(measureLineElement);
            measureLinesElement.addContent(measureLineElement);
        }
        blockElement.addContent(measureLinesElement);

        blockElement.setAttribute("locationX", String.valueOf(location.getX()));
        blockElement.setAttribute("locationY", String.valueOf(location.getY()));
        blockElement.setAttribute("locationZ", String.valueOf(location.getZ()));

        blockElement.setAttribute("rotationX", String.valueOf(rotationX));
        blockElement.setAttribute("rotationY", String.valueOf(rotationY));
        blockElement.setAttribute("rotationZ", String.valueOf(rotationZ));

        blockElement.setAttribute("height", String.valueOf(height));

        // The element is written only when bytes exist, which matches the optional branch in load.
        if (backgroundImageDataBytes != null) {
            Element backgroundImage = new Element("BackgroundImage");
            backgroundImage.setAttribute("backgroundImageWidth", String.valueOf(backgroundImageWidthM));
            backgroundImage.setText(Base64.getEncoder().encodeToString(backgroundImageDataBytes));
            blockElement.addContent(backgroundImage);
        }
    }

    /**
     * The first vertex seen at a position is kept and given to every later wall end at that
     * position. Interior walls are visited first, so an interior wall's vertex wins over an
     * exterior one at the same corner. After this call, moving that vertex moves every wall end
     * attached to it.
     */
    public void collapseEqualVertices() {
        PositionMap2d<Vertex2d> points = new PositionMap2d<>();
        ListFunctions.concat(interiorWalls, exteriorWalls).forEach(wall -> {
            Vertex2d startPoint = points.computeIfAbsent(wall.getStartPosition(), k -> wall.getStartVertex());
            Vertex2d endPoint = points.computeIfAbsent(wall.getEndPosition(), k -> wall.getEndVertex());
            wall.setStartVertex(startPoint);
            wall.setEndVertex(endPoint);
        });
    }

    /**
     * Only interior walls are deduplicated, and the first wall in list order is the one kept.
     */
    public void collapseEqualWalls() {
        PositionMap2d<List<Wall>> wallsByPoint = new PositionMap2d<>();

        // Add each wall to the map
        interiorWalls.forEach(wall -> {
            List<Wall> walls = wallsByPoint.get(wall.getStartPosition());
            if (walls == null) {
                walls = new ArrayList<>();
                walls.add(wall);
                wallsByPoint.put(wall.getStartPosition(), walls);
            } else {
                walls.add(wall);
            }
        });

        // Remove any walls that are equal to an already added wall
        List<Wall> newWalls = new ArrayList<>();
        Set<Wall> visitedWalls = new HashSet<>();
        for (Wall wall : interiorWalls) {
            if (!visitedWalls.contains(wall)) {
                // A wall matches itself here, so it is marked as visited along with its
                // duplicates.
                List<Wall> wallsFromStart = wallsByPoint.get(wall.getStartPosition());
                List<Wall> wallsFromEnd = wallsByPoint.get(wall.getEndPosition());
                if (wallsFromStart != null) {
                    for (Wall other : wallsFromStart) {
                        if (other.getEndPosition().equalsWithTolerance(wall.getEndPosition()))
                            visitedWalls.add(other);
                    }
                }
                if (wallsFromEnd != null) {
                    for (Wall other : wallsFromEnd) {
                        // Catches reversed copies: a wall running from (1, 0) to (0, 0) is dropped
                        // if one from (0, 0) to (1, 0) came earlier.
                        if (other.getEndPosition().equalsWithTolerance(wall.getStartPosition()))
                            visitedWalls.add(other);
                    }
                }

                newWalls.add(wall);
            }
        }
        interiorWalls = newWalls;
    }

    public void removeCollinear() {
        List<Wall> newExteriorWalls = new ArrayList<>(getExteriorWalls());
        for(int i = 0; i < newExteriorWalls.size(); i++)  {
            Wall wall1 = newExteriorWalls.get(i);
            Wall wall2 = newExteriorWalls.get((i + 1) % newExteriorWalls.size());
            Vector2d a = wall1.getEndPosition().subtract(wall1.getStartPosition());
            Vector2d b = wall2.getEndPosition().subtract(wall2.getStartPosition());
            // Parallel neighbours are not merged when their shared corner is the end of an
            // interior wall, so the corner where that wall attaches is kept.
            if (a.isParallelTo(b) && !isAnyEndpoint(wall1.getEndPosition())) {
                Wall newWall = Wall.mergeWalls(wall1, wall2);
                // Removing index i twice removes both walls, since wall2 shifts down into i. When
                // i was the last index, wall2 was at 0: with four walls and i = 3, the first
                // removal leaves three, and 3 % 3 = 0 then removes wall2.
                newExteriorWalls.remove(i % newExteriorWalls.size());
                newExteriorWalls.remove(i % newExteriorWalls.size());
                // After the wrap-around case, i is past the end, so the merged wall is appended
                // instead of inserted.
                if (i < newExteriorWalls.size()) {
                    newExteriorWalls.add(i, newWall);
                } else {
                    newExteriorWalls.add(newWall);
                }
                // Stepping back rechecks the merged wall against its new neighbour, so a run of
                // three collinear walls collapses into one.
                i--;
            }
        }
        setExteriorWalls(newExteriorWalls);
    }

    private boolean isAnyEndpoint(Vector2d point) {
        for(Wall wall : interiorWalls) {
            // Points within 0.0001 of an interior wall's start or end count as the same point.
            if (point.subtract(wall.getStartPosition()).length() < 0.0001)
                return true;
            if (point.subtract(wall.getEndPosition()).length() < 0.0001)
                return true;
        }
        return false;
    }

    public List<Prism> toPrisms() {
        List<Prism> prisms = new ArrayList<>();
        // Each closed loop from SpaceGenerator becomes one prism. The base is formed from the
        // start point of each edge in loop order.
        for(List<LoopFinder.Edge<Wall>> space : new SpaceGenerator().generateSpaces(this)) {
            Prism prism = new Prism();
            prism.setBase(ListFunctions.map(ListFunctions.map(space, LoopFinder.Edge::start),
                    point -> new Vector3d(point)));
            prism.setHeight(getHeight());
            // Prisms take the block's height, location and rotations, so their bases stay in the
            // block's local plan coordinates.
            prism.setLocation(location);
            prism.setRotationX(rotationX);
            prism.setRotationY(rotationY);
            prism.setRotationZ(rotationZ);
            prisms.add(prism);
        }
        return prisms;
    }

    public Block createDuplicateAbove() {
        Block block = new Block(this);
        // Raises the copy by exactly one height along the location's Z axis, so it sits directly
        // on top of this block's ceiling when there is no X or Y rotation.
        block.location = new Vector3d(block.location.getX(), block.location.getY(), block.location.getZ() + block.getHeight());
        return block;
    }

    public void setBackgroundImage(InputStream inputStream, double widthM) throws IOException {
        backgroundImageWidthM = widthM;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Any format ImageIO can read is accepted and re-encoded as PNG, so the stored bytes are
        // always PNG for images set this way.
        BufferedImage bufferedImage = ImageIO.read(inputStream);
        ImageIO.write(bufferedImage, "png", byteArrayOutputStream);
        backgroundImageDataBytes = byteArrayOutputStream.toByteArray();
        refreshImageData();
    }

    public void clearBackgroundImage() {
        backgroundImageData = null;
        // The width value is kept, but save writes no BackgroundImage element once the bytes are
        // null.
        backgroundImageDataBytes = null;
    }

    private void refreshImageData() {
        if (backgroundImageDataBytes == null) {
            backgroundImageData = null;
        } else {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(backgroundImageDataBytes);
            // SWT's ImageLoader can return several frames; only the first one is kept.
            backgroundImageData = new ImageLoader().load(byteArrayInputStream)[0];
        }
    }
}
