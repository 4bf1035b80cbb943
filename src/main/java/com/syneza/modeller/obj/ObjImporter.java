/*
 * Reads OBJ text and replaces the building's items with one polygon per face line. Lines are
 * handled in order: "v " lines append a vertex, and "f " lines resolve each index against the
 * vertices read so far, so a face has to come after the vertices it names. Lines of any other kind
 * are ignored.
 */
package com.syneza.modeller.obj;

import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.Polygon;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObjImporter
{
    private final Building building;

    public ObjImporter(Building building)
    {
        this.building = building;
    }

    public void importObj(InputStream inputStream) throws IOException
    {
        List<Vector3d> vertices = new ArrayList<>();
        List<List<Vector3d>> faces = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream)))
        {
            reader.lines().forEach(line -> {
                if (line.startsWith("v "))
                {
                    // Splitting on single spaces means the three coordinates must be fields 1 to
                    // 3, with no doubled or leading spaces.
                    String[] data = line.split(" ");
                    Vector3d vector = new Vector3d(Double.parseDouble(data[1]), Double.parseDouble(data[2]), Double.parseDouble(data[3]));
                    vertices.add(vector);
                }
                else if (line.startsWith("f "))
                {
                    String[] data = line.substring(2).split(" ");
                    // Only the part before the first slash is used, so "3/7/2" refers to vertex 3.
                    // The subtraction turns the 1-based index into a list position, and an index
                    // past the vertices read so far throws IndexOutOfBoundsException.
                    List<Vector3d> face = ListFunctions.map(Arrays.asList(data), d -> vertices.get(Integer.parseInt(d.split("/")[0]) - 1));
                    faces.add(face);
                }
            });
        }

        // This runs only after the whole stream has been read, and it sets the building's items to
        // these polygons instead of adding to them.
        building.setBuildingItems(ListFunctions.map(faces, face -> {
            Polygon polygon = new Polygon();
            polygon.setPoints(face);
            return polygon;
        }));
    }
}
