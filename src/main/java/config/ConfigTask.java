/*
 * Describes one configuration task: the ProfileConfigItem class it handles, its name, target,
 * label, description, priority and the task ids it maps to. Both constructors fill tasks. The
 * single-id constructor wraps its id in a one-element list, so task is set whenever exactly one id
 * is present.
 */
package config;

import com.garrobex.ema.service.core.config.ConfigTaskIdEnum;
import com.garrobex.ema.service.core.config.ConfigTarget;
import com.brarovia.mdm.v1.dto.ProfileConfigItem;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class ConfigTask {

    private final Class<? extends ProfileConfigItem> itemClass;
    private final String name;
    private final ConfigTarget target;
    private final String label;
    private final String description;
    private final Integer priority;

    @Getter
    private final List<ConfigTaskIdEnum> tasks;

    @Getter
    private final  ConfigTaskIdEnum task;

    public ConfigTask(Class<? extends ProfileConfigItem> itemClass, String name, ConfigTarget target, String label, String description, Integer priority, ConfigTaskIdEnum task) {
        this.itemClass = itemClass;
        this.name = name;
        this.target = target;
        this.label = label;
        this.description = description;
        this.priority = priority;
        // A fresh one-element list, so getTasks and getTask agree for this constructor.
        this.tasks = new ArrayList<>(1);
        tasks.add(task);
        this.task = task;
    }

    public ConfigTask(Class<? extends ProfileConfigItem> itemClass, String name, ConfigTarget target, String label, String description, Integer priority, List<ConfigTaskIdEnum> tasks) {
        this.itemClass = itemClass;
        this.name = name;
        this.target = target;
        this.label = label;
        this.description = description;
        this.priority = priority;
        // The caller's list is stored as is, not copied. A null list throws at the size check
        // below.
        this.tasks = tasks;
        // task is set only when there is exactly one id. An empty or multi-id list leaves it null,
        // so such callers must use getTasks.
        this.task = tasks.size() == 1 ? tasks.get(0) : null;
    }

    public ConfigTarget getTarget() {
        return target;
    }

    public String getName() {
        return name;
    }

    public Integer getPriority() {
        return priority;
    }

    /**
     * Returns the simple name without the package; for example, a class x.y.FooItem yields
     * FooItem.
     */
    public String getItemClassName() {
        return itemClass.getSimpleName();
    }
    public String getLabel() {
        return label;
    }

    public Class<? extends ProfileConfigItem> getItemClass() {
        return itemClass;
    }

    public String getDescription() {
        return description;
    }
}
