{"item": "${item}", "qty": ${qty}, "tags": [<#list tags as tag>"${tag}"<#sep>, </#list>]}
