# the console commands of this plug-in (its @Component services of org.apache.felix.shell.Command)
com.drarara.xdi.designer.generation.cli.UberRuntimeShellCommand
com.drarara.xdi.designer.generation.cli.PackageConfigurationValidationShellCommand
com.drarara.xdi.designer.generation.cli.PackageInfoShellCommand
com.drarara.xdi.designer.generation.cli.PackageValidationShellCommand
com.drarara.xdi.designer.generation.cli.DeliveryShellCommand
com.drarara.xdi.designer.generation.cli.BuildShellCommand
com.drarara.xdi.designer.generation.cli.PackageShellCommand
com.drarara.xdi.designer.generation.cli.LaunchShellCommand
