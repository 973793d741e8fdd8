/*
 * Handles a tap on a preset row by storing the preset as the adapter's selection and then applying
 * its window to viewer cells. With a NavigationFragment host it uses the layout's active cell, or
 * all four cells when linking is on. With a PresetDialog host it uses the dialog's viewer, clears
 * the page adapter's selection and cancels the dialog. DEFAULT restores each cell's own window,
 * DYNAMIC calls DisplayUtils.resetWindow, and any other preset passes its fixed width and level to
 * updateWindowLevel.
 */
package app.navigation;

import android.view.View;

import app.layout.CellFragment;
import app.layout.LayoutFragment;
import app.model.ImageRenderer;
import app.util.DisplayUtils;

import java.util.ArrayList;

public class PresetClickListener implements View.OnClickListener {

    public final PresetAdapter adapter;
    public final int            position;

    public PresetClickListener(PresetAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // The selection is stored before notifyDataSetChanged so that the rebind highlights this
        // row.
        adapter.selectedPreset = adapter.presets.get(position);
        adapter.notifyDataSetChanged();

        if (adapter.toolHost != null) {
            Preset preset = adapter.presets.get(position);
            boolean presetDefault = (preset == Preset.DEFAULT);
            boolean presetDynamic = (preset == Preset.DYNAMIC);

            LayoutFragment layout = adapter.toolHost.cellFragment;
            // These values are used only for fixed presets; for DEFAULT they are replaced per cell
            // inside the loop.
            Integer width = preset.width;
            Integer level = preset.level;
            if (layout != null) {
                ArrayList<CellFragment> viewers = new ArrayList<>();
                // If no cell matches activeCellIndex, the condition below assigns the first
                // non-null of cellOne to cellFour to viewer.
                CellFragment viewer = layout.findCellById(layout.activeCellIndex);
                if (viewer != null || (viewer = layout.cellOne) != null || (viewer = layout.cellTwo) != null || (viewer = layout.cellThree) != null || (viewer = layout.cellFour) != null) {
                    // With linking on, cells one to three are added here and viewer is set to
                    // cellFour, so the add below appends it as the fourth entry. Null cells are
                    // skipped in each loop.
                    if (layout.linkEnabled) {
                        viewers.add(layout.cellOne);
                        viewers.add(layout.cellTwo);
                        viewers.add(layout.cellThree);
                        viewer = layout.cellFour;
                    }
                    viewers.add(viewer);

                    if (presetDefault) {
                        for (CellFragment cell : viewers) {
                            if (cell == null) {
                                continue;
                            }
                            // In annotation mode the window comes from the shared ImageRenderer
                            // volume instead of the cell's slice; if the renderer or its volume is
                            // missing, the cell is skipped.
                            if (layout.annotationMode) {
                                ImageRenderer renderer = ImageRenderer.getInstance();
                                if (renderer == null || renderer.volume == null) {
                                    continue;
                                }
                                width = renderer.volume.windowWidth;
                                level = renderer.volume.windowCenter;
                            } else {
                                if (cell.slice == null) {
                                    continue;
                                }
                                width = cell.slice.windowWidth;
                                level = cell.slice.windowCenter;
                            }
                            cell.updateWindowLevel(width, level);
                        }
                    } else if (presetDynamic) {
                        for (CellFragment cell : viewers) {
                            if (cell == null) {
                                continue;
                            }
                            DisplayUtils.resetWindow(cell);
                        }
                    } else {
                        for (CellFragment cell : viewers) {
                            if (cell == null) {
                                continue;
                            }
                            cell.updateWindowLevel(width, level);
                        }
                    }
                }
            }
        }

        if (adapter.imageTask != null) {
            Preset preset = adapter.presets.get(position);
            boolean presetDefault = (preset == Preset.DEFAULT);
            boolean presetDynamic = (preset == Preset.DYNAMIC);
            // In the dialog path DEFAULT always reads the slice window and never checks annotation
            // mode, unlike the toolHost path.
            CellFragment viewer = adapter.imageTask.viewer;
            if (viewer != null) {
                if (presetDefault) {
                    if (viewer.slice != null) {
                        Integer window = viewer.slice.windowWidth;
                        Integer level = viewer.slice.windowCenter;
                        viewer.updateWindowLevel(window, level);
                    }
                } else if (presetDynamic) {
                    // Set dynamic - similar to reset
                    DisplayUtils.resetWindow(viewer);
                } else {
                    // Apply 'width' and 'level' values
                    viewer.updateWindowLevel(preset.width, preset.level);
                }
                // Clears the highlight in the preset adapter held by the viewer's layout page
                // binding, so the preset is not shown as still selected.
                adapter.imageTask.viewer.layoutFragment.pageBinding.presenterAdapter.clearSelection();
            }
            // The dialog is cancelled after every tap, even when viewer is null.
            adapter.imageTask.getDialog().cancel();
        }

    }

}
