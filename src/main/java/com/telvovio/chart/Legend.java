package com.telvovio.chart;

import com.telvovio.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the titled Data nodes of a chart, each with its line, marker or fill. The legend is
 * hidden until setPaint(true) is called. User coordinates (0, 0) to (1, 1) span its viewport.
 */
public class Legend extends Axis {
    private static final long serialVersionUID = -2951733744520123047L;
    private static final int check = Messages.check(1);

    /**
     * Creates the legend of a chart, at the right of the chart.
     * @param chart the chart
     */
    public Legend(Chart chart) {
        super(chart);
        setViewport(0.83, 0.98, 0.2, 0.8);
        setPaint(false);
    }

    /**
     * Maps a point of the unit square to the legend's viewport.
     */
    public void mapUserToDevice(double x, double y, int[] device) {
        mapUnitToDevice(x, y, device);
    }

    /**
     * Paints a LegendItem for each Data node of the chart that has a title of its own, one below
     * the other from the top of the legend.
     */
    public void paint(Draw draw) {
        if (!getPaint())
            return;
        ChartNode[] old = getChildren();
        for (int i = 0; i < old.length; i++)
            old[i].remove();
        List<ChartNode> nodes = new ArrayList<ChartNode>();
        findTitled(getChart(), nodes);
        int dy = 0;
        for (ChartNode node : nodes) {
            LegendItem item = new LegendItem(this, node.getDataType(), node);
            item.paint(draw);
            int h = item.getSize().height + 4;
            draw.translate(0, h);
            dy += h;
        }
        draw.translate(0, -dy);
    }

    private static void findTitled(ChartNode node, List<ChartNode> nodes) {
        ChartNode[] children = node.getChildren();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof Data && !(children[i] instanceof LegendItem)
                    && children[i].isAttributeSetAtThisNode("Title"))
                nodes.add(children[i]);
            findTitled(children[i], nodes);
        }
    }
}
