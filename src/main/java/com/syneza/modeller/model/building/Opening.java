/*
 * Describes a window or door by its position and width along a wall, plus a start height and
 * height, and reads and writes these as XML attributes. For doors, getStartHeight(double) and
 * getEndHeight(double) report a span from 0 whatever startHeight holds.
 */
package com.syneza.modeller.model.building;

import org.jdom2.Element;

public class Opening extends BuildingItem {
    public enum OpeningType {
        WINDOW, DOOR
    }

    private double position;
    private double width;
    private double startHeight;
    private double height;
    private OpeningType type;

    public Opening() {
    }

    public Opening(Opening original) {
        this(original.position, original.width, original.startHeight, original.height, original.type);
    }

    public Opening(double position, double width, double startHeight, double height, OpeningType type) {
        this.position = position;
        this.width = width;
        this.startHeight = startHeight;
        this.height = height;
        this.type = type;
    }

    @Override
    public Opening clone() {
        return new Opening(this);
    }

    public double getPosition() {
        return position;
    }

    public void setPosition(double position) {
        this.position = position;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getStartHeight() {
        return startHeight;
    }

    public void setStartHeight(double startHeight) {
        this.startHeight = startHeight;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * Returns 0 for a door and startHeight for a window; the stored value stays as it is.
     */
    public double getStartHeight(double wallHeight) {
        return type == OpeningType.DOOR ? 0 : startHeight;
    }

    /**
     * A window with startHeight 0.9 and height 1.2 ends at 2.1; a door with the same values ends
     * at 1.2.
     */
    public double getEndHeight(double wallHeight) {
        return type == OpeningType.DOOR ? this.height : startHeight + height;
    }

    public OpeningType getType() {
        return type;
    }

    public void setType(OpeningType type) {
        this.type = type;
    }

    /**
     * A missing number makes the parse throw; a type other than WINDOW or DOOR makes valueOf
     * throw.
     */
    public void load(Element openingElement) {
        position = Double.parseDouble(openingElement.getAttributeValue("position"));
        width = Double.parseDouble(openingElement.getAttributeValue("width"));
        startHeight = Double.parseDouble(openingElement.getAttributeValue("startHeight"));
        height = Double.parseDouble(openingElement.getAttributeValue("height"));
        type = OpeningType.valueOf(openingElement.getAttributeValue("type"));
    }

    /**
     * The type must be set first; the default constructor leaves it null.
     */
    public void save(Element openingElement) {
        openingElement.setAttribute("position", String.valueOf(position));
        openingElement.setAttribute("width", String.valueOf(width));
        openingElement.setAttribute("height", String.valueOf(height));
        openingElement.setAttribute("startHeight", String.valueOf(startHeight));
        openingElement.setAttribute("type", type.toString());
    }

    @Override
    public String toString() {
        // Position uses %f, so it prints six decimal places.
        return String.format("[%s, %s, %s, %f]",
            type, width, height, position);
    }
}
